/*
 * Lists in-progress complaints from a server in a ListView and, on a tap, opens ViewIssue with
 * that complaint's fields as extras. onCreateView first shows whatever array Volley's cache holds
 * under the request URL, then posts a request whose type parameter follows the hostel mode
 * preference. A reply with errorCode 0 replaces the shared inProgressIssues array, rebuilds the
 * adapter and writes the array back into the cache under the same URL. The adapter rows, the click
 * handler and the cache all read that one field, so a tapped position always matches the row
 * shown. The list is fetched again each time the tab becomes visible.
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

public class InProgressIssues extends Fragment {

	private ListView issueList;
	private Context context;
	/**
	 * Null until the cache or a server reply fills it; each refresh replaces the whole array
	 * rather than merging into it.
	 */
	private JSONArray inProgressIssues;
	private ProgressBarCircularIndeterminate progressBar;
	/**
	 * Serves both as the POST target and as the cache key, so reads in initData and writes after a
	 * reply must use the same value.
	 */
	private String url = null;

	private IssueListAdapter mAdapter;
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them after a
	 * configuration change or process restore.
	 */
	public InProgressIssues() {}

	@Deprecated
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// context is set from attach to detach; the adapter is never built while it is null.
		this.context = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The reply and error callbacks test context before touching the adapter or showing a
		// toast, so a reply that arrives after detach does no view work.
		this.context = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Set before initData because the cache lookup is keyed on this URL.
		url = AppConstants.SERVER_URL + AppConstants.SUB_URL_GET_ALL_COMPLAINTS_INPROGRESS;
		
		View view = inflater.inflate(R.layout.fragment_layout, container, false);

		issueList = (ListView) view.findViewById(R.id.issueList);
		// The ListView shows emptyView while it has no adapter or the adapter reports zero rows,
		// which covers the time before any data arrives.
		issueList.setEmptyView(view.findViewById(R.id.emptyView));
		progressBar = (ProgressBarCircularIndeterminate) view.findViewById(R.id.progressBarCircularIndeterminate);

		issueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent intent = new Intent(getActivity(), ViewIssue.class);
				try {
					// position indexes straight into inProgressIssues, which the adapter rows follow
					// in order. A missing key throws, skips the remaining extras, and the activity
					// still starts with only the extras already set.
					intent.putExtra("ISSUE_IMAGE", inProgressIssues.getJSONObject(position).getString("imageURL"));
					intent.putExtra("ISSUE_DESCRIPTION", inProgressIssues.getJSONObject(position).getString("description"));
					intent.putExtra("ISSUE_TYPE", inProgressIssues.getJSONObject(position).getString("complaintType"));
					intent.putExtra("ISSUE_LOCATION", inProgressIssues.getJSONObject(position).getString("locationAddress"));
					intent.putExtra("ISSUE_LOCATION_TYPE", inProgressIssues.getJSONObject(position).getString("locationType"));
					intent.putExtra("ISSUE_ID", inProgressIssues.getJSONObject(position).getString("complaintId"));
					intent.putExtra("POSTED_BY_EMAIL", inProgressIssues.getJSONObject(position).getString("postedByEmail"));
					// Joins the name and address into one line, for example "name (mail)".
					intent.putExtra("POSTED_BY", inProgressIssues.getJSONObject(position).getString("postedByName") + " (" + inProgressIssues.getJSONObject(position).getString("postedByEmail") + ")");
					intent.putExtra("POSTED_ON", inProgressIssues.getJSONObject(position).getString("postedOn"));
					intent.putExtra("ACTION", inProgressIssues.getJSONObject(position).getString("action"));
					intent.putExtra("BALANCE_WORK", inProgressIssues.getJSONObject(position).getString("balanceWork"));
					intent.putExtra("UPDATED_ON", inProgressIssues.getJSONObject(position).getString("updatedOn"));
					intent.putExtra("REMARKS", inProgressIssues.getJSONObject(position).getString("remarks"));
					intent.putExtra("STATUS", inProgressIssues.getJSONObject(position).getString("status"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}

		});

		// Cached data is shown first so the list is filled while the network request is still in
		// flight; fetchIssues then replaces it.
		initData();

		fetchIssues();

		return view;
	}

	private void initData() {

		// The cached bytes are the bare array text written after a successful reply, not the whole
		// server reply, so they parse straight into a JSONArray. If parsing fails,
		// inProgressIssues keeps its previous value.
		Cache.Entry entry = VolleySingleton.getInstance(context).getRequestQueue().getCache().get(url);
		if(entry != null) {
			try {
				inProgressIssues = new JSONArray(new String(entry.data));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// An empty array creates no adapter, which leaves the empty view on screen.
		if(inProgressIssues != null && inProgressIssues.length() > 0 && context != null) {
			mAdapter = new IssueListAdapter(context);
			issueList.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void fetchIssues() {

		if(progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();

		// getParams loads the preferences again when Volley builds the request body, so the type
		// sent reflects the mode at that moment.
		Preferences.getInstance().loadPreferences(context);

		StringRequest requestObject = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject responseObject = new JSONObject(response);
					// Only a reply that has errorCode equal to 0 changes the list or the cache;
					// any other reply, or malformed JSON, just hides the spinner.
					if(responseObject.has("errorCode")) {
						if(responseObject.getInt("errorCode") == 0) {
							inProgressIssues = responseObject.getJSONArray("responseObject");
							if(context != null) {
								mAdapter = new IssueListAdapter(context);
								issueList.setAdapter(mAdapter);
								// The entry is built by hand with only its data set, and the next
								// initData reads it back by url.
								Cache.Entry entry = new Cache.Entry();
								entry.data = inProgressIssues.toString().getBytes();
								VolleySingleton.getInstance(context).getRequestQueue().getCache().put(url, entry);
								mAdapter.notifyDataSetChanged();
							} 
						} 
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The spinner is hidden on every reply, whether or not it carried usable data.
				if(progressBar != null && progressBar.isShown()) {
					progressBar.setVisibility(View.GONE);
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(context != null)
					Utils.showToast(context, "Error fetching data, please try again later");
				// On a network or server error the current list and cache stay as they were.
				if(progressBar.isShown()) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}) {@Override
			protected Map<String, String> getParams() throws AuthFailureError {
			Preferences.getInstance().loadPreferences(context);
			Map<String,String> params = new HashMap<String,String>();

			// The server filters by this type: "All" when hostel mode is on, "Campus" otherwise.
			if(Preferences.getInstance().isHostelModeOn) {
				params.put("type", "All");
			} else {
				params.put("type", "Campus");
			}
			return params;
		}
		};

		// With no network the request is never queued, so neither callback runs; the spinner is
		// hidden here instead.
		if(Utils.isNetworkAvailable(context))
			queue.add(requestObject);
		else {
			if (progressBar != null && progressBar.isShown()) {
				progressBar.setVisibility(View.GONE);
			}
			Utils.showToast(context, "Please connect to internet");
		}

	}

	/**
	 * The pager calls this each time the tab turns visible, which refetches the list. The call can
	 * come before onAttach, when context is still null: then onCreateView does the first fetch.
	 * url is set here too, and fetchIssues checks progressBar for null.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		url = AppConstants.SERVER_URL + AppConstants.SUB_URL_GET_ALL_COMPLAINTS_INPROGRESS;
		if(isVisibleToUser && context != null) {
			fetchIssues();
		}
	}

	/**
	 * Rows read the outer inProgressIssues field directly; getItem and getItemId carry no data,
	 * and the click handler relies on the row position alone.
	 */
	private class IssueListAdapter extends BaseAdapter{

		private LayoutInflater inflater = null;

		public IssueListAdapter(Context con) {
			this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The count follows inProgressIssues; this adapter is only created after inProgressIssues
			// holds an array.
			return inProgressIssues.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder h;
			// A recycled row carries its Holder as a tag, so findViewById runs only once for each
			// inflated row.
			if(convertView == null) {
				convertView = this.inflater.inflate(R.layout.issue_list_layout, null);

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


				// Images are fetched at 400 by 300, center-cropped, and kept in Glide's disk cache
				// in both source and resized forms.
				Glide.with(context)
				.load(inProgressIssues.getJSONObject(position).getString("imageURL"))
				.override(400,300)
				.centerCrop()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.crossFade()
				.into(h.issueImage);

				h.postedBy.setText(inProgressIssues.getJSONObject(position).getString("postedByName"));
				h.issueDescription.setText(inProgressIssues.getJSONObject(position).getString("description"));
				h.issueType.setText(inProgressIssues.getJSONObject(position).getString("complaintType"));

				// The icon is chosen by an exact, case-sensitive match on complaintType. Any other
				// value clears the drawable, which matters because a recycled row would otherwise
				// keep its old icon.
				if(inProgressIssues.getJSONObject(position).getString("complaintType").equals("Electricity")) {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_electricity, 0, 0, 0);
				} else if (inProgressIssues.getJSONObject(position).getString("complaintType").equals("Water")) {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_water, 0, 0, 0);
				} else if (inProgressIssues.getJSONObject(position).getString("complaintType").equals("Furniture")) {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_furniture, 0, 0, 0);
				} else if (inProgressIssues.getJSONObject(position).getString("complaintType").equals("Cleanliness")) {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cleanliness, 0, 0, 0);
				} else if (inProgressIssues.getJSONObject(position).getString("complaintType").equals("Information Technology")) {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer, 0, 0, 0);
				} else {
					h.issueType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}

				h.status.setText(inProgressIssues.getJSONObject(position).getString("status"));
				// Every row gets the progress icon, whatever the status text says.
				h.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_progress, 0, 0, 0);


				// The 12-hour time with AM or PM becomes 24-hour, and the two-digit year becomes
				// four digits, for example "02:30 PM" shows as "14:30". If parsing fails, postedOn
				// shows the text as it came.
				SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);

				Date date;
				try {
					date = inputFormat.parse(inProgressIssues.getJSONObject(position).getString("postedOn"));
					// For example, "05/03/21 02:30 PM" is shown as "5 Mar, 2021 14:30", because
					// the d pattern drops the day's leading zero.
					String newString = new SimpleDateFormat("d MMM, yyyy HH:mm", Locale.US).format(date);
					h.postedOn.setText(newString);
				} catch (ParseException e) {
					e.printStackTrace();
					h.postedOn.setText(inProgressIssues.getJSONObject(position).getString("postedOn"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Holds the six child views of one inflated row so getView can fill them without looking them
	 * up again.
	 */
	private class Holder {
		private TextView issueDescription, postedBy, postedOn, status, issueType;
		private ImageView issueImage;
	}
}
