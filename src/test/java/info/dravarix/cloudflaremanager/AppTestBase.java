package info.dravarix.cloudflaremanager;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API stand-in afresh for each test, with the stand-in account's key, e-mail and zone
 * stored as Settings stores them, and walks the app as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String ZONE = "example.com";

    @Before
    public void logIn() throws Exception {
        ApiStandIn.start();
        store("PREFS_LOGIN_API_KEY", ApiStandIn.key);
        store("PREFS_LOGIN_EMAIL_KEY", ApiStandIn.email);
        store("DOMAIN_NAME", ZONE);
    }

    static void store(String key, String value) {
        PrefUtils.saveToPrefs(RuntimeEnvironment.getApplication(), key, value);
    }

    static ApiStandIn.Zone zone() {
        return ApiStandIn.zones.get(ZONE);
    }

    /** Runs the main looper until no progress dialog shows, as a user waits for a request. */
    static void settle() {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("a request did not finish");
    }

    static <T extends Activity> T open(ActivityController<T> controller) {
        T activity = controller.setup().get();
        settle();
        return activity;
    }

    static MainActivity main() {
        return open(Robolectric.buildActivity(MainActivity.class));
    }

    /** Picks the item from the activity's options menu, fragments' items included. */
    static void menu(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(id);
        assertNotNull(item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Opens the activity that the given one started last, with the intent it was started with. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(Robolectric.buildActivity(type, intent));
    }
}
