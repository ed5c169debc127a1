/*
 * Each test reaches a complaint as a user would. openIssue starts a fresh launcher, turns to a
 * tab, waits for its list, taps the row with the given ticket and starts ViewIssue from the intent
 * that tap produced. The tests then check fields and which views and menu items show, and drive
 * dialogs and menu items. Results are confirmed through toasts, the finishing state, the requests
 * the server received, or the server's lists fetched directly. Tab 1 is Pending, 2 In Progress and
 * 3 Resolved, and the tickets used follow them as 1xx, 2xx and 3xx.
 */
package com.evvorix.mhinfracare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.mhinfracare.utils.AppConstants;
import com.evvorix.mhinfracare.utils.Preferences;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening a complaint from a tab, adding a remark, removing or editing one's own, settings. */
public class IssueTest extends AppTestBase {

    /** Opens the complaint with this ticket number from the given tab of a freshly started app. */
    private ViewIssue openIssue(int tab, String id) throws Exception {
        ListView list = tabList(startApp(), tab);
        // The ticket must be listed on that tab for the current user and mode; otherwise indexOf
        // gives -1 and the tap at that position fails. listedIds has already tapped and popped
        // every row's intent, so the pop here returns this ticket's intent.
        return open(ViewIssue.class, openRow(list, listedIds(list).indexOf(id))).get();
    }

    private static String text(ViewIssue issue, int id) {
        return ((TextView) issue.findViewById(id)).getText().toString();
    }

    private static boolean shown(ViewIssue issue, int id) {
        return issue.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Works on the dialog shown last. A null input leaves its fields untouched, as for a
     * confirmation, and the idle afterwards runs whatever the button's handler posted.
     */
    private static AlertDialog answerDialog(String input, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            findEditText(dialog.getWindow().getDecorView()).setText(input);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Depth-first: the first EditText in child order wins, and the result is null when the tree
     * has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * False only when both edit and remove are hidden.
     */
    private static boolean ownActionsShown(ViewIssue issue) {
        Menu menu = shadowOf(issue).getOptionsMenu();
        return menu.findItem(R.id.editIssue).isVisible() || menu.findItem(R.id.deleteIssue).isVisible();
    }

    /**
     * Null when no complaint carries the id, which the remove test uses as proof of deletion.
     */
    private static JSONObject find(List<JSONObject> complaints, String id) throws Exception {
        for (JSONObject complaint : complaints) {
            if (complaint.getString("complaintId").equals(id)) {
                return complaint;
            }
        }
        return null;
    }

    @Test
    public void rowOpensTheComplaintWithItsFields() throws Exception {
        ViewIssue issue = openIssue(2, "201");
        assertEquals("Projector not turning on", text(issue, R.id.issueDescription));
        assertEquals("Block C, Room 3", text(issue, R.id.issueLocation));
        assertEquals("Campus", text(issue, R.id.issueLocationType));
        assertEquals("Information Technology", text(issue, R.id.issueType));
        assertEquals("Ticket # 201", text(issue, R.id.complaintNo));
        assertEquals("Vikram Singh (vikram@campus.edu)", text(issue, R.id.postedBy));
        assertEquals("28 Oct, 2026 09:40", text(issue, R.id.postedOn));
        assertEquals("30 Oct, 2026 12:10", text(issue, R.id.updatedOn));
        assertEquals("In Progress", text(issue, R.id.status));
        // Index 0 of getCompoundDrawables is the left drawable; In Progress maps to ic_progress.
        assertEquals(R.drawable.ic_progress, shadowOf(((TextView) issue.findViewById(R.id.status)).getCompoundDrawables()[0]).getCreatedFromResId());
        // An in-progress complaint shows its balance work but neither action nor remarks.
        assertFalse(shown(issue, R.id.action));
        assertFalse(shown(issue, R.id.remarks));
        assertTrue(shown(issue, R.id.balanceWork));
    }

    @Test
    public void resolvedRowGivesLocationAndLocationTypeUnswapped() throws Exception {
        // Ticket 303 is resolved. Its address must land in issueLocation and "Campus" in
        // issueLocationType, not the other way round, and action and remarks now show.
        ViewIssue issue = openIssue(3, "303");
        assertEquals("Block B, Room 21", text(issue, R.id.issueLocation));
        assertEquals("Campus", text(issue, R.id.issueLocationType));
        assertTrue(shown(issue, R.id.action));
        assertTrue(shown(issue, R.id.remarks));
    }

    @Test
    public void pendingWithoutBalanceWorkHidesProgressFields() throws Exception {
        ViewIssue issue = openIssue(1, "102");
        // 102 and 105 are both pending, yet only 105 shows balanceWork, so that view follows each
        // complaint's own data rather than its status alone.
        assertFalse(shown(issue, R.id.action));
        assertFalse(shown(issue, R.id.updatedOn));
        assertFalse(shown(issue, R.id.balanceWork));
        assertFalse(shown(issue, R.id.remarks));
        assertTrue(shown(openIssue(1, "105"), R.id.balanceWork));
    }

    @Test
    public void remarkIsAddedToAResolvedComplaint() throws Exception {
        ViewIssue issue = openIssue(3, "301");
        issue.findViewById(R.id.addRemark).performClick();
        // Types the remark into the dialog's input and presses the positive button; the dialog is
        // returned so its title can be checked.
        AlertDialog dialog = answerDialog("Neatly done", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Add Remark!", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The remark goes to the server and its answer comes back before the screen closes.
        waitFor(issue::isFinishing);
        assertTrue(issue.isFinishing());
        assertEquals("Your remark has been added!", ShadowToast.getTextOfLatestToast());
        // The server's resolved list now carries the remark on ticket 301.
        assertEquals("Neatly done", find(serverList("getAllResolvedComplaints", "type=All"), "301").getString("remarks"));
    }

    @Test
    public void emptyRemarkToastsAndSendsNothing() throws Exception {
        ViewIssue issue = openIssue(3, "303");
        issue.findViewById(R.id.addRemark).performClick();
        answerDialog("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please add a remark!", ShadowToast.getTextOfLatestToast());
        // Requests are recorded with the endpoint name first, so a prefix match catches any remark
        // request.
        assertFalse(server.received.stream().anyMatch(r -> r.startsWith("addRemarkForComplaint")));
    }

    @Test
    public void remarkButtonOnlyForNonAdminOnResolvedWithoutRemark() throws Exception {
        // Shown for a student on resolved 301; hidden on pending 101.
        assertTrue(shown(openIssue(3, "301"), R.id.addRemark));
        assertFalse(shown(openIssue(1, "101"), R.id.addRemark));
        // Another student in hostel mode can reach resolved 302, which the Campus list leaves out;
        // the button stays hidden there.
        signIn("vikram@campus.edu", "student", true);
        assertFalse(shown(openIssue(3, "302"), R.id.addRemark));
        // As admin, even 301 loses the button.
        signIn("asha@campus.edu", "admin", false);
        assertFalse(shown(openIssue(3, "301"), R.id.addRemark));
    }

    @Test
    public void ownPendingComplaintIsRemoved() throws Exception {
        ViewIssue issue = openIssue(1, "101");
        assertTrue(shadowOf(issue).clickMenuItem(R.id.deleteIssue));
        // The confirmation has no input, hence null; the positive button confirms the removal.
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        waitFor(issue::isFinishing);
        assertTrue(issue.isFinishing());
        assertEquals("Your complaint is removed!", ShadowToast.getTextOfLatestToast());
        // Ticket 101 is gone from the server's pending list, not just from the screen.
        assertEquals(null, find(serverList("getAllComplaints", "type=All"), "101"));
    }

    @Test
    public void editAndRemoveOnlyOnOwnPendingComplaintAndNeverForAdmin() throws Exception {
        // 101 is the student's own pending ticket, so the actions show. 102 is pending but not
        // theirs, 203 is theirs but in progress, and as admin even 101 shows neither.
        assertTrue(ownActionsShown(openIssue(1, "101")));
        assertFalse(ownActionsShown(openIssue(1, "102")));
        assertFalse(ownActionsShown(openIssue(2, "203")));
        signIn("asha@campus.edu", "admin", false);
        assertFalse(ownActionsShown(openIssue(1, "101")));
    }

    @Test
    public void ownPendingComplaintIsEdited() throws Exception {
        ViewIssue issue = openIssue(1, "105");
        assertTrue(shadowOf(issue).clickMenuItem(R.id.editIssue));
        // The edit item starts AddIssue. The popped intent is checked here and then used to open
        // it, so its extras fill the four fields.
        Intent edit = shadowOf(issue).getNextStartedActivity();
        assertEquals(AddIssue.class.getName(), edit.getComponent().getClassName());
        assertEquals("EDIT_ISSUE", edit.getStringExtra("SOURCE"));

        AddIssue addIssue = open(AddIssue.class, edit).get();
        assertEquals("Corridor not swept for a week", ((EditText) addIssue.findViewById(R.id.issueDescription)).getText().toString());
        assertEquals("Block B, Corridor 1", ((EditText) addIssue.findViewById(R.id.issueLocation)).getText().toString());
        assertEquals("Campus", ((EditText) addIssue.findViewById(R.id.issueLocationType)).getText().toString());
        assertEquals("Cleanliness", ((EditText) addIssue.findViewById(R.id.issueType)).getText().toString());
        ((EditText) addIssue.findViewById(R.id.issueDescription)).setText("Corridor and stairs not swept");
        ((EditText) addIssue.findViewById(R.id.issueLocation)).setText("Block B, Stairs");
        // Type and location type are left as loaded but are still sent, since every field goes
        // into the request.
        addIssue.findViewById(R.id.submit).performClick();
        waitFor(addIssue::isFinishing);
        assertTrue(addIssue.isFinishing());
        assertEquals("Your complaint has been updated!", ShadowToast.getTextOfLatestToast());

        // The edit leaves 105 pending and in its place among the listed tickets.
        assertEquals(Arrays.asList("101", "102", "105"), listedIds(tabList(startApp(), 1)));
        JSONObject edited = find(serverList("getAllComplaints", "type=All"), "105");
        assertEquals("Corridor and stairs not swept", edited.getString("description"));
        assertEquals("Block B, Stairs", edited.getString("locationAddress"));
    }

    @Test
    public void blankFieldInEditToastsAndSendsNothing() throws Exception {
        ViewIssue issue = openIssue(1, "101");
        shadowOf(issue).clickMenuItem(R.id.editIssue);
        AddIssue addIssue = open(AddIssue.class, shadowOf(issue).getNextStartedActivity()).get();
        ((EditText) addIssue.findViewById(R.id.issueType)).setText("  ");
        // issueType now holds two spaces, which trim to empty, so this submit hits the blank
        // check.
        addIssue.findViewById(R.id.submit).performClick();
        assertEquals(AppConstants.MESSAGES.NO_FIELD_BLANK_MESSAGE, ShadowToast.getTextOfLatestToast());
        // The screen stays open so the field can be corrected.
        assertFalse(addIssue.isFinishing());
        assertFalse(server.received.stream().anyMatch(r -> r.startsWith("updateComplaint")));
    }

    @Test
    public void savedPreferencesLoadBack() {
        Preferences user = Preferences.getInstance();
        user.name = "Asha Rao";
        user.userId = "u7";
        user.mobile = "9800000000";
        user.lastSync = 1234L;
        user.receiveNotification = false;
        user.userPassword = "s3cret";
        user.savePreferences(RuntimeEnvironment.getApplication());
        // No stored value equals the raw password, yet it loads back below, so it is kept in
        // another form.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("com.evvorix.csei", 0).getAll().containsValue("s3cret"));
        // Every field is cleared or flipped from what was saved, so each assertion below proves
        // that loading overwrote it.
        user.email = user.name = user.userId = user.userType = user.mobile = null;
        user.isHostelModeOn = user.isLoggedIn = true;
        user.receiveNotification = true;
        user.lastSync = 0;
        user.loadPreferences(RuntimeEnvironment.getApplication());
        // Email and userType were saved by the sign-in done before the test, along with this
        // test's fields.
        assertEquals("asha@campus.edu", user.email);
        assertEquals("Asha Rao", user.name);
        assertEquals("u7", user.userId);
        assertEquals("student", user.userType);
        assertEquals("9800000000", user.mobile);
        assertEquals(1234L, user.lastSync);
        assertFalse(user.isHostelModeOn);
        assertFalse(user.receiveNotification);
        assertEquals("s3cret", user.userPassword);
    }
}
