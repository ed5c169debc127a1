/*
 * Lets a user change the four text fields of an existing complaint and send them to the server.
 * onCreate fills the fields from the starting intent's extras and wires the submit button, which
 * refuses to send while any field is blank after trimming. updateIssue shows the spinner and
 * builds a form POST. Its parameters are read from the fields and the ISSUE_ID extra when Volley
 * builds the body. The request is queued on the app-wide queue only if a network is up. The screen
 * closes only on a JSON reply with errorCode 0; every other outcome shows a toast and leaves the
 * edits in place for another try.
 */
package com.evvorix.mhinfracare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.evvorix.mhinfracare.utils.AppConstants;
import com.evvorix.mhinfracare.utils.Utils;
import com.evvorix.mhinfracare.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one's own pending complaint; ViewIssue starts it with SOURCE "EDIT_ISSUE" and the
 * complaint's extras.
 */
public class AddIssue extends AppCompatActivity {

    /**
     * The four inputs are where the sent values come from: getParams reads them again at send time
     * rather than keeping what the click saw.
     */
    private EditText issueDescription, issueLocation, issueLocationType, issueType;
    private ProgressBarCircularIndeterminate progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_issue);

        // The up arrow enabled here comes back to onOptionsItemSelected as android.R.id.home,
        // which just finishes and drops unsaved edits.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Edit issue");

        //Init all views
        progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.progressBarCircularIndeterminate);
        issueDescription = (EditText) findViewById(R.id.issueDescription);
        issueLocation = (EditText) findViewById(R.id.issueLocation);
        issueLocationType = (EditText) findViewById(R.id.issueLocationType);
        issueType = (EditText) findViewById(R.id.issueType);

        //Fill in the complaint being edited
        issueDescription.setText(getIntent().getExtras().getString("ISSUE_DESCRIPTION"));
        // The intent must carry extras, since getExtras() is null without any. A missing key
        // yields null, which setText shows as empty, so that field then fails the blank check on
        // submit.
        issueLocation.setText(getIntent().getExtras().getString("ISSUE_LOCATION"));
        issueLocationType.setText(getIntent().getExtras().getString("ISSUE_LOCATION_TYPE"));
        issueType.setText(getIntent().getExtras().getString("ISSUE_TYPE"));

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank means empty after trim, so a field holding only spaces, such as "  ",
                // blocks the request; all four fields are required.
                if (issueDescription.getText().toString().trim().equals("") || issueLocation.getText().toString().trim().equals("")
                        || issueLocationType.getText().toString().trim().equals("") || issueType.getText().toString().trim().equals("")) {
                    Utils.showToast(AddIssue.this, AppConstants.MESSAGES.NO_FIELD_BLANK_MESSAGE);
                } else {
                    updateIssue();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Update issue
    private void updateIssue() {
        // The spinner is shown before the network check, so each later outcome (reply, Volley
        // error, offline) has to hide it again.
        progressBar.setVisibility(View.VISIBLE);
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();
        String url = AppConstants.SERVER_URL + AppConstants.SUB_URL_UPDATE_ISSUE;
        StringRequest requestObject = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // Success needs an errorCode key equal to 0. A reply such as {"errorCode":1},
                    // one without the key, or a body that is not JSON all end in the error toast,
                    // with the screen left open.
                    if (responseObject.has("errorCode") && responseObject.getInt("errorCode") == 0) {

                        //Close
                        AddIssue.this.finish();

                        // finish() only marks the screen for closing, so this toast still appears.
                        Utils.showToast(AddIssue.this, "Your complaint has been updated!");
                    } else {
                        Utils.showToast(AddIssue.this, "Error updating complaint! Please try after sometime.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(AddIssue.this, "Error updating complaint! Please try after sometime.");
                }
                if (progressBar != null && progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached when Volley reports a failure such as a timeout or an HTTP error status;
                // the edits stay on screen.
                Utils.showToast(AddIssue.this, AppConstants.MESSAGES.ERROR_FETCHING_DATA_MESSAGE);
                if (progressBar != null && progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // complaintId comes from the ISSUE_ID extra and cannot be edited here. The four
                // values are trimmed as the blank check saw them, so " Block B " is sent as "Block
                // B".
                params.put("complaintId", getIntent().getExtras().getString("ISSUE_ID"));
                params.put("description", issueDescription.getText().toString().trim());
                params.put("locationAddress", issueLocation.getText().toString().trim());
                params.put("locationType", issueLocationType.getText().toString().trim());
                params.put("complaintType", issueType.getText().toString().trim());
                return params;
            }
        };
        // Offline, the request is built but never queued, so the server receives nothing and the
        // user is asked to enable internet.
        if (Utils.isNetworkAvailable(this)) {
            queue.add(requestObject);
        } else {
            if (progressBar != null && progressBar.isShown()) {
                progressBar.setVisibility(View.GONE);
            }
            Utils.showToast(this, AppConstants.MESSAGES.ENABLE_INTERNET_SETTING_MESSAGE);
        }
    }
}
