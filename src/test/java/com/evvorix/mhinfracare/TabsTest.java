/*
 * Each test starts the launcher against the server and checks three things: the four tab titles,
 * the ticket numbers each tab lists for the signed-in student, and the requests the server
 * recorded. Each recorded request is the endpoint name, a space and the form body. Further tests
 * cover hostel mode, a list cached from an earlier start, no network, a failed request, and
 * answers arriving after the app is destroyed.
 */
package com.evvorix.mhinfracare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launcher's four tabs, each listing what the server holds for it. */
public class TabsTest extends AppTestBase {

    @Test
    public void startShowsFourTabsAndMyIssuesOfTheSignedInUser() throws Exception {
        MainActivity activity = startApp();
        assertTrue(activity.getSupportActionBar().isShowing());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tabs.getTabAt(i).getText().toString();
        }
        assertEquals(Arrays.asList("My Issues", "Pending", "In Progress", "Resolved"), Arrays.asList(titles));

        ListView list = tabList(activity, 0);
        // My Issues holds the student's own tickets from every status: pending 101 and 105,
        // in-progress 203, resolved 301.
        assertEquals(Arrays.asList("101", "105", "203", "301"), listedIds(list));
        // The email is URL-encoded (@ as %40), hostel mode off sends type=Campus, and each pair
        // ends in &.
        assertTrue(server.received.contains("getMyComplaints postedByEmail=asha%40campus.edu&type=Campus&"));

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Tube light flickering in lecture hall", ((TextView) row.findViewById(R.id.issueDescription)).getText().toString());
        assertEquals("Asha Rao", ((TextView) row.findViewById(R.id.postedBy)).getText().toString());
        assertEquals("3 Nov, 2026 09:15", ((TextView) row.findViewById(R.id.postedOn)).getText().toString());
        TextView type = (TextView) row.findViewById(R.id.issueType);
        TextView status = (TextView) row.findViewById(R.id.status);
        assertEquals("Electricity", type.getText().toString());
        assertEquals("Pending", status.getText().toString());
        // The row's left drawables follow the complaint: Electricity gives ic_electricity and
        // Pending gives ic_pending.
        assertEquals(R.drawable.ic_electricity, shadowOf(type.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.ic_pending, shadowOf(status.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void pendingTabListsPendingCampusComplaints() throws Exception {
        assertEquals(Arrays.asList("101", "102", "105"), listedIds(tabList(startApp(), 1)));
        assertTrue(server.received.contains("getAllComplaints type=Campus&"));
    }

    @Test
    public void inProgressTabListsInProgressCampusComplaints() throws Exception {
        assertEquals(Arrays.asList("201", "203"), listedIds(tabList(startApp(), 2)));
        assertTrue(server.received.contains("getAllInProgressComplaints type=Campus&"));
    }

    @Test
    public void resolvedTabListsResolvedCampusComplaints() throws Exception {
        assertEquals(Arrays.asList("301", "303"), listedIds(tabList(startApp(), 3)));
        assertTrue(server.received.contains("getAllResolvedComplaints type=Campus&"));
    }

    @Test
    public void hostelModeSendsTypeAllAndListsHostelComplaintsToo() throws Exception {
        signIn("asha@campus.edu", "student", true);
        MainActivity activity = startApp();
        // Hostel mode adds tickets that the Campus lists leave out: 103 and 202 to My Issues, 103
        // and 104 to Pending.
        assertEquals(Arrays.asList("101", "103", "105", "202", "203", "301"), listedIds(tabList(activity, 0)));
        assertEquals(Arrays.asList("101", "102", "103", "104", "105"), listedIds(tabList(activity, 1)));
        assertTrue(server.received.contains("getAllComplaints type=All&"));
    }

    @Test
    public void tabBuiltAgainShowsCachedListFirst() throws Exception {
        // A first start loads Resolved. With the server then stopped, the second start still shows
        // both rows without waiting, so they come from a cache rather than a new answer.
        listedIds(tabList(startApp(), 3));
        server.stop();
        ListView list = tabList(startApp(), 3);
        assertNotNull(list.getAdapter());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void noNetworkToastsAndSendsNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set before setup so that onCreate's network check already sees no active network.
        shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.setup();
        assertEquals("Please connect to internet", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void failedRequestToasts() throws Exception {
        server.stop();
        startApp();
        // The stopped server makes the request fail; this waits until any toast appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error fetching data, please try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsArrivingAfterTheAppIsClosedAreDropped() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = (ViewPager) app.get().findViewById(R.id.pager);
        // Drops what has arrived so far, so the count below starts from the tab visits.
        server.received.clear();
        // Without smooth scrolling each tab becomes current at once, so its page exists and asks
        // for its list.
        for (int tab : new int[] {1, 2, 3, 0}) {
            pager.setCurrentItem(tab, false);
        }
        // The main looper, where the answers are delivered, runs only once the app is closed.
        for (int i = 0; i < 50 && server.received.stream().map(r -> r.split(" ")[0]).distinct().count() < 4; i++) {
            Thread.sleep(100);
        }
        // After at most 5 s of waiting for four distinct endpoint names, one per tab, this extra
        // half second lets the replies come back and wait, undelivered, on the looper.
        Thread.sleep(500);
        // Destroy first, then idle, so the answers are delivered to a destroyed app. The test
        // passes only if that throws nothing and all four requests were sent.
        app.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, server.received.stream().map(r -> r.split(" ")[0]).distinct().count());
    }
}
