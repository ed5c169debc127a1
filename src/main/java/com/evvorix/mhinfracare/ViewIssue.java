/*
 * Shows one issue's details, taken entirely from the launching Intent's string extras, without
 * fetching the issue itself. onCreate sets up the action bar and views and makes the text fields
 * read-only, then initUI fills them and hides sections according to the status. The options menu
 * and the floating button use the status, the stored user type and the stored email to decide
 * whether edit, delete or add-remark is offered. Delete and add-remark each post a form request
 * through the shared Volley queue, show the spinner until a reply or error arrives, and close the
 * screen when the server answers with errorCode 0.
 */
package com.evvorix.mhinfracare;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.evvorix.mhinfracare.utils.AppConstants;
import com.evvorix.mhinfracare.utils.Preferences;
import com.evvorix.mhinfracare.utils.Typefaces;
import com.evvorix.mhinfracare.utils.Utils;
import com.evvorix.mhinfracare.utils.VolleySingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every value is read from getIntent().getExtras(). The launcher must therefore supply REMARKS,
 * STATUS, BALANCE_WORK and POSTED_BY_EMAIL, because equals is called directly on each of them.
 */
public class ViewIssue extends AppCompatActivity {

    private TextView actionBarTitleTextView;
    private FloatingActionButton addRemark;
    private ImageView issueImage;
    private TextView status;
    /**
     * EditTexts are used here as display fields. All of them except action are disabled in
     * onCreate so the user cannot type into them.
     */
    private EditText issueDescription, issueType, postedBy, postedOn, updatedOn, balanceWork, issueLocationType,
            action, remarks, issueLocation;
    private TextView complaintNo;
    /**
     * Shown while a delete or add-remark request is in flight. Every reply, error and offline path
     * hides it again.
     */
    private ProgressBarCircularIndeterminate progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_issue);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C95555")));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setElevation(0);
        // A transparent icon replaces the default action bar icon, so only the custom title view
        // is visible.
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        //Custom ActionBar title
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent and attached through setCustomView below. It only
        // appears because custom display was enabled a few lines earlier.
        View v = mInflater.inflate(R.layout.custom_actionbar_layout, null);
        actionBarTitleTextView = (TextView) v.findViewById(R.id.actionBarTitle);
        actionBarTitleTextView.setTypeface(Typefaces.get(this, "HelveticaNeueCE-Medium"));
        actionBarTitleTextView.setText("View issue");
        getSupportActionBar().setCustomView(v);

        //Init all views
        progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.progressBarCircularIndeterminate);
        issueImage = (ImageView) findViewById(R.id.issueImage);
        issueDescription = (EditText) findViewById(R.id.issueDescription);
        issueLocation = (EditText) findViewById(R.id.issueLocation);
        issueLocationType = (EditText) findViewById(R.id.issueLocationType);
        issueType = (EditText) findViewById(R.id.issueType);
        complaintNo = (TextView) findViewById(R.id.complaintNo);
        postedBy = (EditText) findViewById(R.id.postedBy);
        postedOn = (EditText) findViewById(R.id.postedOn);
        status = (TextView) findViewById(R.id.status);
        action = (EditText) findViewById(R.id.action);
        updatedOn = (EditText) findViewById(R.id.updatedOn);
        balanceWork = (EditText) findViewById(R.id.balanceWork);
        remarks = (EditText) findViewById(R.id.remarks);
        addRemark = (FloatingActionButton) findViewById(R.id.addRemark);

        //Set all EditText to disabled
        issueDescription.setEnabled(false);
        issueLocation.setEnabled(false);
        issueLocationType.setEnabled(false);
        issueType.setEnabled(false);
        updatedOn.setEnabled(false);
        balanceWork.setEnabled(false);
        remarks.setEnabled(false);
        postedBy.setEnabled(false);
        postedOn.setEnabled(false);

        //Init details
        initUI();

        //Fab click
        if (!getIntent().getExtras().getString("REMARKS").equals("") && !getIntent().getExtras().getString("REMARKS").equals("null")) {
            // A remark already exists, so the button is removed. Both the empty string and the
            // literal text "null" count as no remark.
            addRemark.setVisibility(View.GONE);
        } else if (!Preferences.getInstance().userType.equalsIgnoreCase("admin") && getIntent().getExtras().getString("STATUS").equalsIgnoreCase("resolved")) {
            // The button only works for a non-admin viewing a resolved issue that has no remark.
            // Every other case falls through to the final else and hides it.
            addRemark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ViewIssue.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Add Remark!");
                    final EditText input = new EditText(ViewIssue.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    input.setLayoutParams(lp);
                    builder.setView(input);
                    builder.setCancelable(false);

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Only an exactly empty input is rejected, so a remark of just spaces
                            // is still sent. The dialog closes on either button, so after the
                            // toast the user must tap the button again to retry.
                            if (input.getText().toString().equals("")) {
                                Utils.showToast(ViewIssue.this, "Please add a remark!");
                            } else {
                                // Hands the typed text to addRemark, which posts it together with
                                // this issue's ISSUE_ID.
                                addRemark(input.getText().toString());
                            }
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
        } else {
            // Admins, and non-admins viewing any status other than resolved, get no remark button.
            addRemark.setVisibility(View.GONE);
        }
    }

    //Init details
    private void initUI() {
        //Image
        Glide.with(this).load(getIntent().getExtras().getString("ISSUE_IMAGE")).override(600, 400).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).crossFade().into(issueImage);

        //Details
        issueDescription.setText(getIntent().getExtras().getString("ISSUE_DESCRIPTION"));
        issueLocation.setText(getIntent().getExtras().getString("ISSUE_LOCATION"));
        issueLocationType.setText(getIntent().getExtras().getString("ISSUE_LOCATION_TYPE"));
        issueType.setText(getIntent().getExtras().getString("ISSUE_TYPE"));
        // The ticket label shows ISSUE_ID with a prefix; for example, an ISSUE_ID of 42 displays
        // "Ticket # 42".
        complaintNo.setText("Ticket # " + getIntent().getExtras().getString("ISSUE_ID"));
        postedBy.setText(getIntent().getExtras().getString("POSTED_BY"));
        action.setText(getIntent().getExtras().getString("ACTION"));
        updatedOn.setText(getIntent().getExtras().getString("UPDATED_ON"));
        balanceWork.setText(getIntent().getExtras().getString("BALANCE_WORK"));
        remarks.setText(getIntent().getExtras().getString("REMARKS"));

        //Format date
        SimpleDateFormat defaultDateFormat = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
        try {
            // postedOn is given no raw text beforehand, so if parsing fails this field stays
            // empty.
            Date date = defaultDateFormat.parse(getIntent().getExtras().getString("POSTED_ON"));
            SimpleDateFormat requiredDateFormat = new SimpleDateFormat("d MMM, yyyy HH:mm", Locale.US);
            String formattedDate = requiredDateFormat.format(date);
            postedOn.setText(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            // updatedOn already holds the raw UPDATED_ON text, which was set earlier in this
            // method. If parsing fails, that unformatted text stays visible instead.
            Date date = defaultDateFormat.parse(getIntent().getExtras().getString("UPDATED_ON"));
            SimpleDateFormat requiredDateFormat = new SimpleDateFormat("d MMM, yyyy HH:mm", Locale.US);
            String formattedDate = requiredDateFormat.format(date);
            updatedOn.setText(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        status.setText(getIntent().getExtras().getString("STATUS"));
        // Both pending and in progress hide the action and remarks sections. The update date and
        // balance work are shown only when BALANCE_WORK is neither empty nor the literal "null".
        if (status.getText().toString().equalsIgnoreCase("pending")) {
            status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pending, 0, 0, 0);
            action.setVisibility(View.GONE);
            if (getIntent().getExtras().getString("BALANCE_WORK").equals("null") || getIntent().getExtras().getString("BALANCE_WORK").equals("")) {
                updatedOn.setVisibility(View.GONE);
                balanceWork.setVisibility(View.GONE);
            } else {
                updatedOn.setVisibility(View.VISIBLE);
                balanceWork.setVisibility(View.VISIBLE);
            }
            remarks.setVisibility(View.GONE);
        } else if (status.getText().toString().equalsIgnoreCase("in progress")) {
            // Same visibility rules as pending; only the status icon differs.
            status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_progress, 0, 0, 0);
            action.setVisibility(View.GONE);
            if (getIntent().getExtras().getString("BALANCE_WORK").equals("null") || getIntent().getExtras().getString("BALANCE_WORK").equals("")) {
                updatedOn.setVisibility(View.GONE);
                balanceWork.setVisibility(View.GONE);
            } else {
                updatedOn.setVisibility(View.VISIBLE);
                balanceWork.setVisibility(View.VISIBLE);
            }
            remarks.setVisibility(View.GONE);
        } else {
            // Any other status, such as resolved, keeps every section visible and uses the generic
            // status icon.
            status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status, 0, 0, 0);
        }
    }

    //Option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit and delete start out visible from the menu resource; the checks below can only hide
        // them.
        getMenuInflater().inflate(R.menu.view_issue, menu);
        // Reloads the stored preferences so that userType and email reflect the saved login before
        // they are compared.
        Preferences.getInstance().loadPreferences(this);
        // Hides edit and delete for admins and for anyone whose stored email differs from the
        // poster's. For example, a non-admin whose email matches POSTED_BY_EMAIL passes this
        // check.
        if (Preferences.getInstance().userType.equalsIgnoreCase("admin") || !getIntent().getExtras().getString("POSTED_BY_EMAIL").equals(Preferences.getInstance().email)) {
            menu.findItem(R.id.editIssue).setVisible(false);
            menu.findItem(R.id.deleteIssue).setVisible(false);
        }

        // Even the poster can edit or delete only while the status is pending. Both this check and
        // the previous one must pass for the items to stay visible.
        if (!getIntent().getExtras().getString("STATUS").equalsIgnoreCase("pending")) {
            menu.findItem(R.id.editIssue).setVisible(false);
            menu.findItem(R.id.deleteIssue).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The action bar up button just closes this screen.
            finish();
            return true;
        }

        if (id == R.id.editIssue) {
            // Opens AddIssue in edit mode and forwards this issue's extras. ISSUE_COMPLAINT_ID is
            // passed along even though this screen never reads it.
            Intent i = new Intent(ViewIssue.this, AddIssue.class);
            i.putExtra("SOURCE", "EDIT_ISSUE");
            i.putExtra("ISSUE_DESCRIPTION", getIntent().getExtras().getString("ISSUE_DESCRIPTION"));
            i.putExtra("ISSUE_LOCATION", getIntent().getExtras().getString("ISSUE_LOCATION"));
            i.putExtra("ISSUE_LOCATION_TYPE", getIntent().getExtras().getString("ISSUE_LOCATION_TYPE"));
            i.putExtra("ISSUE_COMPLAINT_ID", getIntent().getExtras().getString("ISSUE_COMPLAINT_ID"));
            i.putExtra("ISSUE_TYPE", getIntent().getExtras().getString("ISSUE_TYPE"));
            i.putExtra("ISSUE_IMAGE", getIntent().getExtras().getString("ISSUE_IMAGE"));
            i.putExtra("ISSUE_ID", getIntent().getExtras().getString("ISSUE_ID"));
            startActivity(i);
            // Closing this screen means that going back after editing does not show the old
            // details.
            finish();
            return true;
        }

        if (id == R.id.deleteIssue) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ViewIssue.this, R.style.AppCompatAlertDialogStyle);
            builder.setTitle("Remove Complaint!");
            builder.setMessage("Are you sure you want to remove this complaint ?");
            builder.setCancelable(false);

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Deletion only starts once the user confirms. Choosing No just dismisses the
                    // dialog.
                    deleteIssue();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Remove issue
    private void deleteIssue() {
        // The spinner is shown before the network check. The offline branch at the end hides it
        // again immediately.
        progressBar.setVisibility(View.VISIBLE);
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();
        String url = AppConstants.SERVER_URL + AppConstants.SUB_URL_REMOVE_ISSUE;
        // Sends a form-encoded POST whose body comes from getParams below. Volley calls the
        // listeners on the main thread.
        StringRequest requestObject = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // Success requires an errorCode key equal to 0. A reply of {"errorCode":1} or
                    // {} shows the failure toast, and a non-numeric errorCode throws
                    // JSONException, which the catch below handles the same way.
                    if (responseObject.has("errorCode") && responseObject.getInt("errorCode") == 0) {

                        //Close
                        ViewIssue.this.finish();

                        Utils.showToast(ViewIssue.this, "Your complaint is removed!");
                    } else {
                        Utils.showToast(ViewIssue.this, "Error deleting complaint! Please try after sometime.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(ViewIssue.this, "Error deleting complaint! Please try after sometime.");
                }
                // Runs after both the success and the failure branches, so the spinner is hidden
                // whatever the reply contained.
                if (progressBar != null && progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers timeouts, HTTP errors and connection failures reported by Volley. The
                // screen stays open so the user can try again.
                Utils.showToast(ViewIssue.this, "Error fetching data, please try again later");
                if (progressBar != null && progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Preferences.getInstance().loadPreferences(ViewIssue.this);

                // The server identifies the complaint by ISSUE_ID, sent under the key complaintId.
                params.put("complaintId", getIntent().getExtras().getString("ISSUE_ID"));
                return params;
            }
        };
        // The request is only queued when a network is available. Otherwise nothing is sent and
        // the user sees a prompt to connect.
        if (Utils.isNetworkAvailable(this)) {
            queue.add(requestObject);
        } else {
            if (progressBar != null && progressBar.isShown()) {
                progressBar.setVisibility(View.GONE);
            }
            Utils.showToast(this, "Please connect to internet");
        }
    }

    //Add remark
    private void addRemark(final String remark) {
        // Follows the same request, response and spinner pattern as deleteIssue, but adds the
        // remark text to the posted form.
        progressBar.setVisibility(View.VISIBLE);
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();
        String url = AppConstants.SERVER_URL + AppConstants.SUB_URL_ADD_REMARK;
        StringRequest requestObject = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    traceRemarkReply();
                    JSONObject responseObject = new JSONObject(response);
                    // The same errorCode 0 test as in deleteIssue decides success. On success the
                    // screen closes, so the caller shows the issue again only after reloading it.
                    if (responseObject.has("errorCode") && responseObject.getInt("errorCode") == 0) {

                        //Close
                        ViewIssue.this.finish();

                        Utils.showToast(ViewIssue.this, "Your remark has been added!");
                    } else {
                        Utils.showToast(ViewIssue.this, "Error adding remark! Please try after sometime.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(ViewIssue.this, "Error adding remark! Please try after sometime.");
                }
                // Hides the spinner after any parsed or unparsable reply.
                if (progressBar != null && progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                traceRemarkReply();
                Utils.showToast(ViewIssue.this, "Error fetching data, please try again later");
                if (progressBar != null && progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Preferences.getInstance().loadPreferences(ViewIssue.this);

                params.put("complaintId", getIntent().getExtras().getString("ISSUE_ID"));
                // remark is final so the anonymous request can read it when Volley builds the
                // body, which happens after this method has returned.
                params.put("remark", remark);
                return params;
            }
        };
        // When offline, the remark is dropped rather than queued, so the user has to open the
        // dialog and type it again.
        if (Utils.isNetworkAvailable(this)) {
            queue.add(requestObject);
        } else {
            if (progressBar != null && progressBar.isShown()) {
                progressBar.setVisibility(View.GONE);
            }
            Utils.showToast(this, "Please connect to internet");
        }
    }

    private void traceRemarkReply() {
        System.out.println("abc");
    }
}
