/*
 * Shows the server's list of resolved complaints in a ListView and opens ViewIssue with a tapped
 * row's details. onCreateView builds the request URL, wires the row click handler, then calls
 * initData to show the copy cached under that URL and fetchIssues to POST for a fresh list. A
 * successful response replaces the resolvedIssues array, rebinds a new IssueListAdapter and writes
 * the array back into the Volley cache under the same URL. The click handler and the adapter both
 * read resolvedIssues directly, so a row's position is its index in the array. Callbacks check
 * context, which is cleared on detach, before any UI work.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResolvedIssues extends Fragment {

    /**
     * Set in onAttach and nulled in onDetach, so a non-null value means the fragment is attached;
     * the response callbacks test it before building adapters or showing toasts.
     */
    private Context context;
    /**
     * Serves both as the POST target and as the Volley cache key, so it must be assigned before
     * initData and fetchIssues run.
     */
    private String url;
    /**
     * Holds the bare complaint array, not the server's wrapper object; each successful fetch
     * replaces it whole, and the adapter and click handler read it at call time.
     */
    private JSONArray resolvedIssues;
    private ListView issueList;
    private IssueListAdapter mAdapter;
    private ProgressBarCircularIndeterminate progressBar;

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity serves as the context for Volley, Preferences, Glide and toasts.
        context = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a response arriving after detach skips adapter creation, cache writes
        // and toasts.
        context = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        url = AppConstants.SERVER_URL
                + AppConstants.SUB_URL_GET_ALL_RESOLVED_COMPLAINTS;
        View rootView = inflater.inflate(R.layout.fragment_layout, container, false);

        issueList = (ListView) rootView.findViewById(R.id.issueList);
        // The ListView shows this view while it has no adapter or the adapter reports zero rows,
        // so an empty or failed load leaves it visible.
        issueList.setEmptyView(rootView.findViewById(R.id.emptyView));
        progressBar = (ProgressBarCircularIndeterminate) rootView.findViewById(R.id.progressBarCircularIndeterminate);

        issueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each extra is read from the array object at the tapped position; if a key is
                // missing, getString throws and the extras after it are skipped, but the activity
                // still starts with those already added.
                Intent i = new Intent(getActivity(), ViewIssue.class);
                try {
                    i.putExtra("ISSUE_IMAGE", resolvedIssues.getJSONObject(position).getString("imageURL"));
                    i.putExtra("ISSUE_DESCRIPTION", resolvedIssues.getJSONObject(position).getString("description"));
                    i.putExtra("ISSUE_TYPE", resolvedIssues.getJSONObject(position).getString("complaintType"));
                    i.putExtra("ISSUE_LOCATION", resolvedIssues.getJSONObject(position).getString("locationAddress"));
                    i.putExtra("ISSUE_LOCATION_TYPE", resolvedIssues.getJSONObject(position).getString("locationType"));
                    i.putExtra("ISSUE_ID", resolvedIssues.getJSONObject(position).getString("complaintId"));
                    i.putExtra("POSTED_BY_EMAIL", resolvedIssues.getJSONObject(position).getString("postedByEmail"));
                    // Combines two fields into one label in the form "name (email)"; the email is
                    // also sent on its own under POSTED_BY_EMAIL.
                    i.putExtra("POSTED_BY", resolvedIssues.getJSONObject(position).getString("postedByName") + " (" + resolvedIssues.getJSONObject(position).getString("postedByEmail") + ")");
                    i.putExtra("POSTED_ON", resolvedIssues.getJSONObject(position).getString("postedOn"));
                    i.putExtra("ACTION", resolvedIssues.getJSONObject(position).getString("action"));
                    i.putExtra("BALANCE_WORK", resolvedIssues.getJSONObject(position).getString("balanceWork"));
                    i.putExtra("UPDATED_ON", resolvedIssues.getJSONObject(position).getString("updatedOn"));
                    i.putExtra("REMARKS", resolvedIssues.getJSONObject(position).getString("remarks"));
                    i.putExtra("STATUS", resolvedIssues.getJSONObject(position).getString("status"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(i);
            }
        });

        // Shows the cached list first so the screen fills at once, then fetchIssues refreshes it
        // from the server and overwrites the cache.
        initData();
        fetchIssues();

        return rootView;
    }

    // Shows the list cached from the last successful fetch, if any
    private void initData() {
        // The key is the same URL that onResponse writes under, and the stored bytes are the bare
        // array string, so they parse directly as a JSONArray.
        Cache.Entry entry = VolleySingleton.getInstance(context).getRequestQueue().getCache().get(url);
        if (entry != null) {
            try {
                String data = new String(entry.data);
                resolvedIssues = new JSONArray(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter is set only for a non-empty array; otherwise the empty view stays. If
        // parsing fails, resolvedIssues keeps whatever it already held.
        if (resolvedIssues != null && resolvedIssues.length() > 0 && context != null) {
            mAdapter = new IssueListAdapter(context);
            issueList.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void fetchIssues() {
        if (progressBar != null) {
            // The progress bar stays visible until a response, an error or the offline branch
            // hides it.
            progressBar.setVisibility(View.VISIBLE);
        }
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        // getParams reloads preferences again when Volley builds the request body, so the
        // hostel-mode value in effect at send time decides the type.
        Preferences.getInstance().loadPreferences(context);

        StringRequest requestObject = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        JSONObject jobj = null;
                        try {
                            jobj = new JSONObject(response);
                            // Only errorCode 0 counts as success; a missing or non-zero code
                            // leaves the current list and the cache unchanged.
                            if (jobj.has("errorCode") && jobj.getInt("errorCode") == 0) {
                                resolvedIssues = jobj.getJSONArray("responseObject");
                                if (context != null) {
                                    mAdapter = new IssueListAdapter(context);
                                    issueList.setAdapter(mAdapter);
                                    // The new entry sets only its data bytes; initData reads those
                                    // bytes straight from get(url), so the next view creation
                                    // shows this list before its own fetch returns.
                                    Cache.Entry entry = new Cache.Entry();
                                    entry.data = resolvedIssues.toString().getBytes();
                                    VolleySingleton.getInstance(context).getRequestQueue().getCache().put(url,
                                            entry);
                                    mAdapter.notifyDataSetChanged();
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs after the try block, so the spinner is hidden whether or not
                        // parsing succeeded.
                        if (progressBar != null && progressBar.isShown()) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (context != null) {
                            // Shown only while attached, since a toast needs a live context.
                            Utils.showToast(context, AppConstants.MESSAGES.ERROR_FETCHING_DATA_MESSAGE);
                        }

                        if (progressBar.isShown()) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Preferences.getInstance().loadPreferences(context);
                Map<String, String> params = new HashMap<String, String>();
                // Hostel mode on sends type "All"; off sends "Campus".
                if (Preferences.getInstance().isHostelModeOn) {
                    params.put("type", "All");
                } else {
                    params.put("type", "Campus");
                }
                return params;
            }
        };

        // With no network the request is never queued; the spinner is hidden, the user is prompted
        // to connect, and any cached list from initData stays on screen.
        if (Utils.isNetworkAvailable(context)) {
            queue.add(requestObject);
        } else {
            if (progressBar != null && progressBar.isShown()) {
                progressBar.setVisibility(View.GONE);
            }
            Utils.showToast(context, AppConstants.MESSAGES.ENABLE_INTERNET_SETTING_MESSAGE);
        }
    }

    /**
     * Takes its row count and row data from the enclosing fragment's resolvedIssues, so each new
     * array is bound by creating a new adapter and setting it on the list.
     */
    private class IssueListAdapter extends BaseAdapter {
        /**
         * Obtained from getActivity when the adapter is constructed, which happens only after a
         * context != null check.
         */
        private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        public IssueListAdapter(Context con) {

        }

        @Override
        public int getCount() {
            // resolvedIssues is non-null whenever an adapter exists, since both creation sites
            // assign or check it first.
            return resolvedIssues.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder h = null;
            // Rows are recycled: a new row is inflated once with its view lookups stored in a
            // Holder tag, and a reused row gets its Holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.issue_list_layout, null);
                h = new Holder();
                h.issueDescription = (TextView) convertView.findViewById(R.id.issueDescription);
                h.postedBy = (TextView) convertView.findViewById(R.id.postedBy);
                h.postedOn = (TextView) convertView.findViewById(R.id.postedOn);
                h.status = (TextView) convertView.findViewById(R.id.status);
                h.issueType = (TextView) convertView.findViewById(R.id.issueType);
                h.issueImage = (ImageView) convertView.findViewById(R.id.issueImage);
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }
            try {
                // Loads the row image resized to 400x300 and center-cropped, with all image
                // versions kept in Glide's disk cache and a cross-fade on arrival.
                Glide.with(context).load(resolvedIssues.getJSONObject(position).getString("imageURL")).override(400, 300).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).crossFade().into(h.issueImage);
                h.postedBy.setText(resolvedIssues.getJSONObject(position).getString("postedByName"));
                h.postedOn.setText(resolvedIssues.getJSONObject(position).getString("postedOn"));
                h.issueDescription.setText(resolvedIssues.getJSONObject(position).getString("description"));
                h.issueType.setText(resolvedIssues.getJSONObject(position).getString("complaintType"));

                // The icon is picked by an exact, case-sensitive match on complaintType. The final
                // branch clears the icon so that a recycled row does not keep an earlier row's
                // icon.
                if (resolvedIssues.getJSONObject(position).getString("complaintType").equals("Electricity")) {
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_electricity, 0, 0, 0);
                } else if (resolvedIssues.getJSONObject(position).getString("complaintType").equals("Water")) {
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_water, 0, 0, 0);
                } else if (resolvedIssues.getJSONObject(position).getString("complaintType").equals("Furniture")) {
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_furniture, 0, 0, 0);
                } else if (resolvedIssues.getJSONObject(position).getString("complaintType").equals("Cleanliness")) {
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cleanliness, 0, 0, 0);
                } else if (resolvedIssues.getJSONObject(position).getString("complaintType").equals("Information Technology")) {
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer, 0, 0, 0);
                } else {
                    h.issueType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                h.status.setText(resolvedIssues.getJSONObject(position).getString("status"));
                h.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status, 0, 0, 0);
            } catch (JSONException e) {
                // A missing key stops the row fill part-way, and the views after it keep whatever
                // a recycled row last showed.
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Holds one row's child views so getView does not repeat findViewById on reused rows.
     */
    private class Holder {
        private TextView issueDescription, status, issueType, postedBy, postedOn;
        private ImageView issueImage;
    }
}
