/*
 * Shows the complaints posted by the signed-in user as a list, backed by one shared JSONArray.
 * When the view is built it first fills the list from Volley's cache, keyed by the request URL,
 * and then posts a request with the user's email and a type filter. A reply with errorCode 0
 * replaces the array, sets a fresh adapter and writes the array back to the cache under the same
 * URL. The list is fetched again each time the page becomes visible. The adapter and the click
 * handler both read the array by position, so ListView positions must match array indexes.
 */
package com.evvorix.mhinfracare.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.evvorix.mhinfracare.R;
import com.evvorix.mhinfracare.ViewIssue;
import com.evvorix.mhinfracare.utils.AppConstants;
import com.evvorix.mhinfracare.utils.Preferences;
import com.evvorix.mhinfracare.utils.Utils;
import com.evvorix.mhinfracare.utils.VolleySingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyIssues extends Fragment {

    private ListView issueList;
    private ProgressBarCircularIndeterminate progressBar;
    /**
     * Serves as both the request target and the cache key, and is set before either the cache read
     * or the fetch uses it.
     */
    private String url;
    private IssueListAdapter mAdapter;
    /**
     * Null until the cache or a server reply supplies it; replaced whole on each successful fetch.
     */
    private JSONArray myIssues;
    /**
     * Held from onAttach to onDetach; callbacks test it for null because a reply can arrive after
     * the fragment has detached.
     */
    private Context context;

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the Volley callbacks, which run later, can reach the activity while the fragment
        // is attached.
        context=activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing it makes late network callbacks skip the adapter and cache work.
        context=null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before initData so the cache lookup uses the same key that a successful fetch stores
        // under.
        url=AppConstants.SERVER_URL + AppConstants.SUB_URL_GET_ALL_MY_COMPLAINTS;
        View view = inflater.inflate(R.layout.fragment_layout, container, false);
        issueList=(ListView)view.findViewById(R.id.issueList);
        // While no adapter is set, or it reports zero rows, the ListView shows this view instead.
        issueList.setEmptyView(view.findViewById(R.id.emptyView));
        progressBar=(ProgressBarCircularIndeterminate)view.findViewById(R.id.progressBarCircularIndeterminate);

        issueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {

                Intent i = new Intent(getActivity(), ViewIssue.class);
                // If any key is missing, getString throws, the extras after it are skipped, and
                // the activity still starts with only the extras set before that key.
                try {
                    i.putExtra("ISSUE_IMAGE", myIssues.getJSONObject(position).getString("imageURL"));
                    i.putExtra("ISSUE_DESCRIPTION", myIssues.getJSONObject(position).getString("description"));
                    i.putExtra("ISSUE_TYPE", myIssues.getJSONObject(position).getString("complaintType"));
                    i.putExtra("ISSUE_LOCATION", myIssues.getJSONObject(position).getString("locationAddress"));
                    i.putExtra("ISSUE_LOCATION_TYPE", myIssues.getJSONObject(position).getString("locationType"));
                    i.putExtra("ISSUE_ID", myIssues.getJSONObject(position).getString("complaintId"));
                    i.putExtra("POSTED_BY_EMAIL", myIssues.getJSONObject(position).getString("postedByEmail"));
                    // Builds a combined label in the form "Name (email)" from two fields of the
                    // same item.
                    i.putExtra("POSTED_BY", myIssues.getJSONObject(position).getString("postedByName")+" ("+myIssues.getJSONObject(position).getString("postedByEmail")+")");
                    i.putExtra("POSTED_ON",myIssues.getJSONObject(position).getString("postedOn"));
                    i.putExtra("ACTION",myIssues.getJSONObject(position).getString("action"));
                    i.putExtra("BALANCE_WORK",myIssues.getJSONObject(position).getString("balanceWork"));
                    i.putExtra("UPDATED_ON",myIssues.getJSONObject(position).getString("updatedOn"));
                    i.putExtra("REMARKS",myIssues.getJSONObject(position).getString("remarks"));
                    i.putExtra("STATUS",myIssues.getJSONObject(position).getString("status"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(i);
            }
        });

        // Cached rows appear at once; fetchIssues then replaces them when the server replies.
        initData();
        fetchIssues();
        return view;
    }
    /**
     * Parses the bytes stored by the last successful fetch as a JSONArray. With no cache entry,
     * unparsable JSON, an empty array or no context, the adapter stays unset and the empty view
     * shows.
     */
    private void initData() {
        Cache.Entry entry=new Cache.Entry();
        entry = VolleySingleton.getInstance(context).getRequestQueue().getCache().get(url);
        if(entry!=null){
            try {
                myIssues=new JSONArray(new String(entry.data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(myIssues!=null) {
            if (myIssues.length() > 0) {
                if (context != null) {
                    mAdapter = new IssueListAdapter(context);
                    issueList.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void fetchIssues() {

        if(progressBar!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Preferences are loaded here and again in getParams, so the email and mode are read when
        // Volley builds the body.
        RequestQueue queue= VolleySingleton.getInstance(context).getRequestQueue();

        Preferences.getInstance().loadPreferences(context);
        StringRequest requestObject=new StringRequest(Request.Method.POST, url, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject=new JSONObject(response);
                    if(responseObject.has("errorCode")){
                        // Only errorCode 0 counts as success; a reply without the key or with any
                        // other code leaves the current list on screen.
                        if(responseObject.getInt("errorCode") == 0){
                            myIssues=responseObject.getJSONArray("responseObject");

                            if(context!=null) {
                                // Setting a new adapter makes the ListView read getCount from the
                                // replaced array.
                                mAdapter = new IssueListAdapter(context);
                                issueList.setAdapter(mAdapter);
                                Cache.Entry entry=new Cache.Entry();
                                // Only the array is cached, not the whole reply, which is why
                                // initData parses the bytes directly as a JSONArray.
                                entry.data=myIssues.toString().getBytes();
                                VolleySingleton.getInstance(context).getRequestQueue().getCache().put(url, entry);
                                mAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The spinner is hidden whether parsing succeeded or not.
                if (progressBar != null)
                    if (progressBar.isShown())
                        progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                if(context != null)
                    Utils.showToast(context,"Error fetching data, please try again later");
                if(progressBar != null && progressBar.isShown()){
                    progressBar.setVisibility(View.GONE);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Preferences.getInstance().loadPreferences(context);
                Map<String, String> params = new HashMap<String, String>();
                params.put("postedByEmail", Preferences.getInstance().email);
                if (Preferences.getInstance().isHostelModeOn) {
                    params.put("type", "All");
                } else {
                    params.put("type", "Campus");
                }
                return params;
            }
        };
        // Without a network the request is never queued, so neither listener runs and the spinner
        // has to be hidden here.
        if(Utils.isNetworkAvailable(context)) {
            queue.add(requestObject);
        } else {
            if (progressBar != null) {
                if (progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            Utils.showToast(context, "Please connect to internet");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The URL is set here as well so a fetch started from this hook has its target even if
        // onCreateView has not run.
        url=AppConstants.SERVER_URL + AppConstants.SUB_URL_GET_ALL_MY_COMPLAINTS;
        // The fetch runs only when the page turns visible and the fragment is attached.
        if(isVisibleToUser && context != null){
            fetchIssues();
        }
    }

    /**
     * Reads rows straight from myIssues. getCount relies on the array being non-null, which holds
     * because the adapter is only created after myIssues has been assigned.
     */
    private class IssueListAdapter extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public IssueListAdapter(Context con) {
        }

        @Override
        public int getCount() {
            return myIssues.length();
        }

        @Override
        public Object getItem(int arg0) {
            // Rows are not looked up through the adapter; the click listener indexes myIssues
            // directly.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder h;
            // A new row is inflated and its views are found once. Reused rows get the same views
            // back from the tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.issue_list_layout, null);
                h = new Holder();
                h.issueDescription= (TextView)convertView.findViewById(R.id.issueDescription);
                h.postedBy= (TextView)convertView.findViewById(R.id.postedBy);
                h.postedOn= (TextView)convertView.findViewById(R.id.postedOn);
                h.status= (TextView)convertView.findViewById(R.id.status);
                h.issueType=(TextView)convertView.findViewById(R.id.issueType);
                h.issueImage=(ImageView)convertView.findViewById(R.id.issueImage);
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }

            // A missing key throws JSONException and stops filling this row, so fields after it
            // keep whatever a reused row last showed.
            try {
                // Loads the item's image scaled to 400x300 and center-cropped, caching both the
                // source and the resized result on disk.
                Glide.with(context)
                        .load(myIssues.getJSONObject(position).getString("imageURL"))
                        .override(400, 300)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .into(h.issueImage);
                h.postedBy.setText(myIssues.getJSONObject(position).getString("postedByName"));
                h.issueDescription.setText(myIssues.getJSONObject(position).getString("description"));
                h.issueType.setText(myIssues.getJSONObject(position).getString("complaintType"));
                // Each known type gets a left icon. Any other type clears the drawable so a reused
                // row does not keep the previous icon.
                if(myIssues.getJSONObject(position).getString("complaintType").equals("Electricity")){
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_electricity, 0, 0, 0);
                } else if(myIssues.getJSONObject(position).getString("complaintType").equals("Water")){
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_water, 0, 0, 0);
                } else if(myIssues.getJSONObject(position).getString("complaintType").equals("Furniture")){
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_furniture, 0, 0, 0);
                } else if(myIssues.getJSONObject(position).getString("complaintType").equals("Cleanliness")){
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cleanliness, 0, 0, 0);
                } else if(myIssues.getJSONObject(position).getString("complaintType").equals("Information Technology")){
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer, 0, 0, 0);
                } else {
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                h.status.setText(myIssues.getJSONObject(position).getString("status"));

                // The icon follows the status text. A status other than these three keeps the
                // drawable the reused row already had.
                if(h.status.getText().toString().equals("Pending")){
                    h.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pending,0,0,0);
                } else if(h.status.getText().toString().equals("In Progress")){
                    h.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_progress,0,0,0);
                } else if(h.status.getText().toString().equals("Resolved")){
                    h.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status,0,0,0);
                }

                // postedOn is parsed as a 12-hour time with an AM/PM marker and shown on a 24-hour
                // clock. For example, "02:30 PM" becomes "14:30", a day of "05" becomes "5", and
                // the two-digit year is printed with four digits.
                SimpleDateFormat inputFormat=new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
                try {
                    Date date = inputFormat.parse(myIssues.getJSONObject(position).getString("postedOn"));
                    SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM, yyyy HH:mm",Locale.US);
                    String newString=dateFormat.format(date);
                    h.postedOn.setText(newString);
                } catch (ParseException e) {
                    // If the text does not match the pattern, the raw server string is shown
                    // instead.
                    e.printStackTrace();
                    h.postedOn.setText(myIssues.getJSONObject(position).getString("postedOn"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }
    /**
     * Caches one row's views in that row's tag so getView skips findViewById when a row is reused.
     */
    private class Holder {
        private TextView issueDescription,postedBy,postedOn,status,issueType;
        private ImageView issueImage;
    }

}
