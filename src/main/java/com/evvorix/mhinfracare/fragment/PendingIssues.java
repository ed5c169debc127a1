/*
 * Lists complaints fetched from the server and opens a detail screen for the one tapped.
 * onCreateView builds the list and first fills it from the Volley cache entry keyed by the request
 * URL, then posts a request whose parameters depend on a hostel-mode preference. A successful
 * reply replaces the shared pendingIssues array, rebuilds the adapter and rewrites that cache
 * entry. The adapter and the click handler both read pendingIssues by row position.
 * setUserVisibleHint fetches again each time the fragment becomes visible while attached.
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

public class PendingIssues extends Fragment {

	/**
	 * Request URL, also used as the cache key; it is assigned in both onCreateView and
	 * setUserVisibleHint so that either can run first.
	 */
	private String					url;
	/**
	 * Set on attach and cleared on detach; callbacks check it for null so that a reply arriving
	 * after detach does no UI work.
	 */
	private Context					context;

	private ListView				issueList;
	/**
	 * Issue objects shown in the list; null until the cache or a successful reply fills them.
	 */
	private JSONArray				pendingIssues;
	private IssueListAdapter		mAdapter;
	private ProgressBarCircularIndeterminate progressBar;
	
	@Deprecated
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the context here is what the null checks in the network callbacks and
		// setUserVisibleHint rely on.
		this.context = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		url = AppConstants.SERVER_URL + AppConstants.SUB_URL_GET_ALL_COMPLAINTS;
		View view = inflater.inflate(R.layout.fragment_layout, container, false);
		
		issueList = (ListView) view.findViewById(R.id.issueList);
		issueList.setEmptyView(view.findViewById(R.id.emptyView));
		progressBar = (ProgressBarCircularIndeterminate)view.findViewById(R.id.progressBarCircularIndeterminate);
		
		issueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// If a key is missing from the tapped issue, getString throws, the remaining
				// extras are skipped, and the activity still starts with the extras already put.
				Intent intent = new Intent(getActivity(), ViewIssue.class);
				try {
					intent.putExtra("ISSUE_IMAGE", pendingIssues.getJSONObject(position).getString("imageURL"));
					intent.putExtra("ISSUE_DESCRIPTION", pendingIssues.getJSONObject(position).getString("description"));
					intent.putExtra("ISSUE_TYPE", pendingIssues.getJSONObject(position).getString("complaintType"));
					intent.putExtra("ISSUE_LOCATION", pendingIssues.getJSONObject(position).getString("locationAddress"));
					intent.putExtra("ISSUE_LOCATION_TYPE", pendingIssues.getJSONObject(position).getString("locationType"));
					intent.putExtra("ISSUE_ID", pendingIssues.getJSONObject(position).getString("complaintId"));
					intent.putExtra("POSTED_BY_EMAIL", pendingIssues.getJSONObject(position).getString("postedByEmail"));
					// Combines name and email, so name A and email B give "A (B)".
					intent.putExtra("POSTED_BY", pendingIssues.getJSONObject(position).getString("postedByName") + " (" + pendingIssues.getJSONObject(position).getString("postedByEmail") + ")");
					intent.putExtra("POSTED_ON", pendingIssues.getJSONObject(position).getString("postedOn"));
					intent.putExtra("ACTION", pendingIssues.getJSONObject(position).getString("action"));
					intent.putExtra("BALANCE_WORK", pendingIssues.getJSONObject(position).getString("balanceWork"));
					intent.putExtra("UPDATED_ON", pendingIssues.getJSONObject(position).getString("updatedOn"));
					intent.putExtra("REMARKS", pendingIssues.getJSONObject(position).getString("remarks"));
					intent.putExtra("STATUS", pendingIssues.getJSONObject(position).getString("status"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				startActivity(intent);
			}
		});
		
		// The cached list is shown first so the screen is not empty while the fresh request runs.
		initData();
		fetchIssues();
		
		return view;
	}
	
	// Shows the issues cached from the last successful fetch
	private void initData() {
		// This entry is the one written in onResponse, holding only the issues array as text.
		Cache.Entry entry = VolleySingleton.getInstance(context).getRequestQueue().getCache().get(url);
		if(entry != null) {
			try {
				pendingIssues = new JSONArray(new String(entry.data));					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// An adapter is made only when there is at least one issue; otherwise the list keeps
		// showing its empty view.
		if(pendingIssues != null && pendingIssues.length() > 0 && context != null) {
			mAdapter = new IssueListAdapter(context);
			issueList.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void fetchIssues() {
		// The progress bar stays visible until a reply arrives, an error arrives, or the network
		// is found to be offline.
		if(progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
		
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		Preferences.getInstance().loadPreferences(context);
		
		StringRequest requestObject = new StringRequest(Request.Method.POST, url,
			    new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject responseObject = new JSONObject(response);
							// Only errorCode 0 replaces the list; any other code or a missing key
							// leaves the list and the cache as they were and only hides the
							// progress bar.
							if(responseObject.has("errorCode") && responseObject.getInt("errorCode") == 0) {
								pendingIssues = responseObject.getJSONArray("responseObject");
								if(context != null) {
									mAdapter = new IssueListAdapter(context);
									issueList.setAdapter(mAdapter);
				
									Cache.Entry entry = new Cache.Entry();
									// Stores the array alone, not the whole reply, because
									// initData parses the entry straight back into a JSONArray.
									entry.data = pendingIssues.toString().getBytes();
									VolleySingleton.getInstance(context).getRequestQueue().getCache().put(url, entry);
				
									mAdapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after both success and a JSON parse failure, so the spinner never
						// stays on after a reply.
						if(progressBar != null && progressBar.isShown())
							progressBar.setVisibility(View.GONE);
					}
			    
			    }, new Response.ErrorListener() {
	
					@Override
					public void onErrorResponse(VolleyError error) {
						if(context != null)
							Utils.showToast(context, "Error fetching data, please try again later");
						if(progressBar != null && progressBar.isShown())
							progressBar.setVisibility(View.GONE);
					}
			    	
				}) {

		            @Override
		            protected Map<String,String> getParams() throws AuthFailureError {
		            	Preferences.getInstance().loadPreferences(context);
		                Map<String,String> params = new HashMap<String, String>();
						if(Preferences.getInstance().isHostelModeOn)
							params.put("type", "All");
						else
							params.put("type", "Campus");
		                return params;
		            }
		    };

		// When offline, no request is queued; the spinner is hidden and a toast is shown instead.
		if(Utils.isNetworkAvailable(context))
			queue.add(requestObject);
		else {
			if(progressBar != null && progressBar.isShown())
				progressBar.setVisibility(View.GONE);
			Utils.showToast(context, "Please connect to internet");
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    url = AppConstants.SERVER_URL + AppConstants.SUB_URL_GET_ALL_COMPLAINTS;
	    // Only fetches while attached, because fetchIssues uses the context for the queue, the
	    // preferences and the toasts.
	    if (isVisibleToUser && context != null) {
	    	fetchIssues();
	    }
	}
	
	/**
	 * Binds rows by position to pendingIssues; getCount reads the array length, so the array must
	 * be non-null while this adapter is attached. getItem and getItemId return null and 0, so the
	 * click listener reads the array directly.
	 */
	private class IssueListAdapter extends BaseAdapter {
		private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		public IssueListAdapter(Context context) {
		}
		
		@Override
		public int getCount() {
			return pendingIssues.length();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder h;
			// A new row is inflated and its view lookups are stored in the tag; a recycled row
			// reuses the stored Holder instead.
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
				// Loads the issue image resized to 400 by 300 and center-cropped, caching it on
				// disk, with a cross-fade when it appears.
				Glide.with(context).load(pendingIssues.getJSONObject(position).getString("imageURL"))
					.override(400, 300)
					.centerCrop()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.crossFade()
					.into(h.issueImage);
				h.postedBy.setText(pendingIssues.getJSONObject(position).getString("postedByName"));
				h.issueDescription.setText(pendingIssues.getJSONObject(position).getString("description"));
				h.issueType.setText(pendingIssues.getJSONObject(position).getString("complaintType"));

				// The complaint type picks the icon. The final branch clears the icon for any
				// other type, because a recycled row would otherwise keep the icon from its
				// previous issue.
				if(pendingIssues.getJSONObject(position).getString("complaintType").equals("Electricity")) {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_electricity,0, 0, 0);
				}
				else if(pendingIssues.getJSONObject(position).getString("complaintType").equals("Water")) {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_water,0, 0, 0);
				}
				else if(pendingIssues.getJSONObject(position).getString("complaintType").equals("Furniture")) {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_furniture,0, 0, 0);
				}
				else if(pendingIssues.getJSONObject(position).getString("complaintType").equals("Cleanliness")) {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cleanliness,0, 0, 0);
				}
				else if(pendingIssues.getJSONObject(position).getString("complaintType").equals("Information Technology")) {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer,0, 0, 0);
				}
				else {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				
				h.status.setText(pendingIssues.getJSONObject(position).getString("status"));
				// Every row gets the pending icon, whatever its status text says.
				h.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pending,0, 0, 0);
				
				// Turns a posted time such as "02:30 PM" in day/month/two-digit-year form into
				// 24-hour "14:30" with a short month name and a four-digit year.
				SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
				Date date;
				try {
					date = inputFormat.parse(pendingIssues.getJSONObject(position).getString("postedOn"));
					
					String newString = new SimpleDateFormat("d MMM, yyyy HH:mm", Locale.US).format(date);
					h.postedOn.setText(newString);
				}
				catch (ParseException e) {
					e.printStackTrace();
					// If the text does not match the expected pattern, the raw server string is
					// shown unchanged.
					h.postedOn.setText(pendingIssues.getJSONObject(position).getString("postedOn"));
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}
	
	/**
	 * Per-row cache of the views that getView fills, kept in each row's tag.
	 */
	private class Holder {
		private TextView	issueDescription;
		private TextView	postedBy;
		private TextView	postedOn;
		private TextView	status;
		private TextView	issueType;
		private ImageView	issueImage;
	}
}
