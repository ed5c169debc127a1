/*
 * Base for the Robolectric tests. Before each test it starts a ComplaintServer on the port and
 * data file named by system properties, and saves a signed-in student with hostel mode off. After
 * each test it stops that server. The helpers drive the app as a user would: start the launcher,
 * turn to a tab, wait for the list by idling the main looper, tap rows to read the intents they
 * start, and ask the server for its lists directly over HTTP.
 */
package com.evvorix.mhinfracare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.evvorix.mhinfracare.utils.Preferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.ComplaintServer;

/** Starts the complaint server stand-in from its data file and signs Asha in, as sign-in would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new server for every test; tests read its received requests to see what the app sent.
     */
    protected ComplaintServer server;

    @Before
    public void startServer() throws Exception {
        server = new ComplaintServer(Integer.getInteger("stub.server.port"), System.getProperty("stub.server.data"));
        signIn("asha@campus.edu", "student", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Must run before the activity under test starts, since the tabs build their requests from the
     * saved email and hostel mode. A later call replaces the user saved in startServer.
     */
    protected void signIn(String email, String userType, boolean hostelMode) {
        Preferences user = Preferences.getInstance();
        user.email = email;
        user.userType = userType;
        user.isHostelModeOn = hostelMode;
        user.isLoggedIn = true;
        user.savePreferences(RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper, where Volley delivers, until the condition holds (5 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 100 ms so Volley's network threads can work, then idles the looper so
        // answers are delivered. After 50 rounds (5 s) it returns without failing, leaving the
        // caller's assertions to catch a timeout.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static ListView tabList(MainActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        // Idle so the pager attaches the page's fragment before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab);
        return (ListView) page.getView().findViewById(R.id.issueList);
    }

    /** The rows' ticket numbers once the server has answered (the tab hides its progress bar). */
    protected static List<String> listedIds(ListView list) throws Exception {
        View progressBar = ((View) list.getParent()).findViewById(R.id.progressBarCircularIndeterminate);
        waitFor(() -> progressBar.getVisibility() == View.GONE);
        List<String> ids = new ArrayList<String>();
        // A list with no adapter yet gives an empty result rather than an error.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ids.add(openRow(list, i).getStringExtra("ISSUE_ID"));
        }
        return ids;
    }

    /** Taps a row and gives back the intent it starts. */
    protected static Intent openRow(ListView list, int position) {
        // getView builds a fresh row for the position, and performItemClick hands it to the list's
        // item click listener with id 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // getNextStartedActivity pops the intent, so each tap's intent is read exactly once.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The server's current list, asked for directly, to see what an action changed there. */
    protected static List<JSONObject> serverList(String name, String form) throws Exception {
        // Bypasses the app: setDoOutput makes this a POST of the form. The reply must be a JSON
        // object whose responseObject is an array, or this throws.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("mhinfracare.serverUrl") + name).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        JSONArray list = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("responseObject");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < list.length(); i++) {
            found.add(list.getJSONObject(i));
        }
        return found;
    }
}
