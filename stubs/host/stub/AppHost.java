/*
 * Runs the app once under Robolectric in place of a device: a server from system properties, a
 * user saved through Preferences, and the launcher opened on the chosen tab. It then prints the
 * tab titles, with the current one in brackets, and each row's texts.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.mhinfracare.MainActivity;
import com.evvorix.mhinfracare.R;
import com.evvorix.mhinfracare.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Host stand-in: no Android device here, so Robolectric hosts the app. It starts the complaint
 * server stand-in, saves the signed-in user through Preferences as the larger program's sign-in
 * would (-Dhost.email, -Dhost.name), starts the launcher activity, turns to tab -Dhost.tab (0),
 * lets the list arrive and prints the tab titles and that tab's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        ComplaintServer server = new ComplaintServer(Integer.getInteger("stub.server.port"), System.getProperty("stub.server.data"));
        try {
            Preferences user = Preferences.getInstance();
            user.email = System.getProperty("host.email", "asha@campus.edu");
            user.name = System.getProperty("host.name", "Asha Rao");
            user.isLoggedIn = true;
            user.savePreferences(RuntimeEnvironment.getApplication());

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
            pager.setCurrentItem(Integer.getInteger("host.tab", 0));
            ListView list = visibleList(activity, pager);
            // Polls up to 30 times, 100 ms apart (about 3 s); "(no rows)" is printed if no adapter
            // has appeared by then.
            for (int i = 0; i < 30 && (list == null || list.getAdapter() == null); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                list = visibleList(activity, pager);
            }

            TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
            StringBuilder screen = new StringBuilder("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                screen.append(i == pager.getCurrentItem() ? " [" : " ").append(tabs.getTabAt(i).getText())
                        .append(i == pager.getCurrentItem() ? "]" : "");
            }
            if (list == null || list.getAdapter() == null) {
                screen.append("\n(no rows)");
            } else {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    screen.append("\n").append(texts(list.getAdapter().getView(i, null, list), new StringBuilder()));
                }
            }
            System.out.println(screen);
        } finally {
            server.stop();
        }
    }

    /** The list of the tab in view: FragmentPagerAdapter tags its pages "android:switcher:PAGER:POSITION". */
    private static ListView visibleList(MainActivity activity, ViewPager pager) {
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
        return page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.issueList);
    }

    private static StringBuilder texts(View view, StringBuilder row) {
        if (view instanceof TextView) {
            row.append(row.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
        return row;
    }
}
