/*
 * Tests the IP access log screen reached from the main menu: the visits listed for a time window,
 * the window picker, and the actions offered for one logged address. openLogs goes through
 * MainActivity's menu and builds the log screen from the intent MainActivity sent. pick taps an
 * item in the newest alert dialog and waits for any request that tap starts.
 */
package info.dravarix.cloudflaremanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import info.dravarix.cloudflaremanagerfree.IPLogsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IPLogsTest extends AppTestBase {

    static IPLogsActivity openLogs() {
        MainActivity main = main();
        menu(main, R.id.action_ip_logs);
        // next asserts that the last started activity is IPLogsActivity, then opens it with that
        // same intent.
        return next(main, IPLogsActivity.class);
    }

    static String header(IPLogsActivity logs) {
        return ((TextView) logs.findViewById(R.id.ipAccessLogHeaderTextView)).getText().toString();
    }

    static void pick(int item) {
        // The dialog is the latest one shown, which is either the time picker or the action list
        // for a row.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        settle();
    }

    @Test
    public void showsTheVisitsOfTheChosenWindowUnderTheBanner() {
        IPLogsActivity logs = openLogs();
        ListView list = logs.findViewById(R.id.ipListView);
        RelativeLayout layout = logs.findViewById(R.id.ipaccesslog_layout);
        // The ad banner is expected to be the layout's last child, so it draws after the list.
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
        assertEquals("IP ACCESS LOG (LAST 24 HOURS)", header(logs));
        assertEquals(3, list.getCount());
        assertEquals("Hits: 16", row(list, 0, R.id.item_hitsTextView));
        assertEquals("Threat", row(list, 1, R.id.item_classificationTextView));

        menu(logs, R.id.action_time);
        // Item 0 of the time picker is the one-hour window, which the header then shows, with a
        // single visit left in the list.
        pick(0);
        assertEquals("IP ACCESS LOG (LAST 1 HOURS)", header(logs));
        assertEquals(1, list.getCount());

        menu(logs, R.id.action_time);
        pick(4);
        // Item 4 picks another window, and the count is checked after an explicit refresh from the
        // menu.
        menu(logs, R.id.action_refresh);
        assertEquals(4, list.getCount());
    }

    @Test
    public void offersLookupMapAndThreatScoreForALoggedAddress() {
        IPLogsActivity logs = openLogs();
        ListView list = logs.findViewById(R.id.ipListView);
        // Row 1 is tapped again before each pick because picking an item closes the action dialog.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        // Item 0 starts a view intent for a lookup page whose query names the row's address.
        pick(0);
        Intent page = shadowOf(logs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("?ip=198.51.100.77"));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Item 1 starts a map intent at the coordinates logged for that address.
        pick(1);
        Intent map = shadowOf(logs).getNextStartedActivity();
        assertTrue(map.getDataString().contains("loc:55.7558,37.6173"));
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Item 2 only shows the threat score in a toast and starts nothing.
        pick(2);
        assertEquals("CloudFlare reported a threat score of: 61", ShadowToast.getTextOfLatestToast());
    }
}
