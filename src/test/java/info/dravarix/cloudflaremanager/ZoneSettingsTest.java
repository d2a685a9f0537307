/*
 * Tests the performance and security fragments shown inside MainActivity, the screens they open
 * for cache purging and address lists, and the failure paths of their requests. After a save,
 * values are read back from ApiStandIn's zone settings. The fragment is then reopened or refreshed
 * to check that the values load again. ApiStandIn.key is swapped in the middle of some tests so
 * that a request fails after the screen has loaded, and it is restored before any later step that
 * needs it. AppTestBase restarts ApiStandIn before each test.
 */
package info.dravarix.cloudflaremanager;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZoneSettingsTest extends AppTestBase {

    static int position(MainActivity main, int spinner) {
        // Fragment views are looked up through the activity because each fragment's layout sits
        // inside MainActivity's container.
        return ((Spinner) main.findViewById(spinner)).getSelectedItemPosition();
    }

    static boolean checked(MainActivity main, int id) {
        return ((Switch) main.findViewById(id)).isChecked();
    }

    @Test
    public void performanceSettingsLoadSaveAndReload() {
        MainActivity main = main();
        menu(main, R.id.action_performance);
        // Opening a fragment adds a back stack entry, so MainActivity's listener hides the record
        // list.
        assertEquals(View.GONE, main.findViewById(R.id.recordListView).getVisibility());
        assertFalse(checked(main, R.id.developmentModeSwitch));
        assertTrue(checked(main, R.id.alwaysOnlineSwitch));
        assertEquals(0, position(main, R.id.cacheLevelSpinner));
        assertEquals("Challenge TTL: 1800 seconds",
                ((TextView) main.findViewById(R.id.challengeTTLTextView)).getText().toString());

        ((Switch) main.findViewById(R.id.developmentModeSwitch)).setChecked(true);
        ((Spinner) main.findViewById(R.id.cacheLevelSpinner)).setSelection(2);
        ((Spinner) main.findViewById(R.id.rocketLoaderSpinner)).setSelection(2);
        ((Spinner) main.findViewById(R.id.minificationSpinner)).setSelection(5);
        // settle runs the callbacks of the new selections before the save reads them.
        settle();
        menu(main, R.id.action_save);
        assertEquals("Settings saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("1", zone().settings.get("dev_mode"));
        assertEquals("basic", zone().settings.get("cache_lvl"));
        // Example: position 2 of the cache level spinner is saved as basic, and position 2 of the
        // rocket loader spinner as m.
        assertEquals("m", zone().settings.get("async"));
        assertEquals("5", zone().settings.get("minify"));

        // Back, as the platform does it: Robolectric's Activity.onBackPressed only finishes.
        main.getFragmentManager().popBackStackImmediate();
        settle();
        // Popping the stack back to zero entries makes the listener show the record list again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.recordListView).getVisibility());
        menu(main, R.id.action_performance);
        // Reopening builds a new fragment, so these values come from a fresh load rather than the
        // old views.
        assertTrue(checked(main, R.id.developmentModeSwitch));
        assertEquals(2, position(main, R.id.cacheLevelSpinner));
        assertEquals(2, position(main, R.id.rocketLoaderSpinner));
        assertEquals(5, position(main, R.id.minificationSpinner));
    }

    @Test
    public void aFailedLoadOrSaveOfEitherScreenIsReportedAsAnError() {
        String key = ApiStandIn.key;
        // ApiStandIn rejects this key, so both fragments fail on load.
        store("PREFS_LOGIN_API_KEY", "0000");
        MainActivity main = main();
        menu(main, R.id.action_performance);
        assertEquals("There was an error loading the settings", ShadowToast.getTextOfLatestToast());
        main.getFragmentManager().popBackStackImmediate();
        menu(main, R.id.action_security);
        assertEquals("There was an error loading the settings", ShadowToast.getTextOfLatestToast());
        main.getFragmentManager().popBackStackImmediate();

        store("PREFS_LOGIN_API_KEY", key);
        // A fresh MainActivity with the right key loads normally. Only the later save fails,
        // because the key is changed after the fragment has loaded.
        main = main();
        menu(main, R.id.action_performance);
        // The key is revoked at the provider while the screen is open.
        ApiStandIn.key = "revoked";
        menu(main, R.id.action_save);
        assertEquals("There was an error saving the settings", ShadowToast.getTextOfLatestToast());
        // The key is restored so that the security fragment can load before the key is revoked
        // again for its update.
        ApiStandIn.key = key;
        main.getFragmentManager().popBackStackImmediate();
        menu(main, R.id.action_security);
        ApiStandIn.key = "revoked";
        // The security screen saves through its update button instead of the menu.
        click(main, R.id.updateButton);
        assertEquals("There was an error saving the settings", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheActivityWhileSettingsLoadDoesNotCrash() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = open(controller);
        menu(main, R.id.action_performance);
        // The request runs at once, and its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The refresh result is left waiting on the main looper until after the activity is
        // destroyed. The test passes if delivering it throws nothing.
        main.findViewById(R.id.refreshButton).performClick();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cacheControlPurgesTheZoneCache() {
        MainActivity main = main();
        menu(main, R.id.action_performance);
        click(main, R.id.cacheControlButton);
        CacheControlActivity cache = next(main, CacheControlActivity.class);
        click(cache, R.id.purgeCacheButton);

        assertEquals("Cache purged successfully", ShadowToast.getTextOfLatestToast());
        // purges counts the purge requests for the zone, and exactly one shows that a single tap
        // sent a single request.
        assertEquals(1, zone().purges);
    }

    @Test
    public void securitySettingsSaveTheLevelAndHideSslAndWafOfANonProZone() {
        MainActivity main = main();
        menu(main, R.id.action_security);
        assertEquals(2, position(main, R.id.securityLevelSpinner));
        assertTrue(checked(main, R.id.sseSwitch));
        assertFalse(checked(main, R.id.hotlinkProtectionSwitch));
        assertEquals(0, position(main, R.id.sslStatusSpinner));
        // With no IS_PRO stored, the SSL spinner is disabled and stays on its first item.
        assertFalse(main.findViewById(R.id.sslStatusSpinner).isEnabled());

        ((Spinner) main.findViewById(R.id.securityLevelSpinner)).setSelection(3);
        settle();
        click(main, R.id.updateButton);
        assertEquals("high", zone().settings.get("sec_lvl"));
        // Refresh reloads from ApiStandIn, so position 3 shows that the saved high level came
        // back.
        menu(main, R.id.action_refresh);
        assertEquals(3, position(main, R.id.securityLevelSpinner));
    }

    @Test
    public void aProZoneShowsItsSslAndWaf() {
        store("DOMAIN_NAME", "example.org");
        // IS_PRO is stored as true, as settings does for example.org, so the SSL and WAF spinners
        // show the zone's loaded values.
        store("IS_PRO", "true");
        MainActivity main = main();
        menu(main, R.id.action_security);
        assertEquals(2, position(main, R.id.sslStatusSpinner));
        assertEquals(2, position(main, R.id.wafSpinner));
    }

    @Test
    public void whitelistBlacklistAndRemoveAnAddress() {
        MainActivity main = main();
        menu(main, R.id.action_security);
        click(main, R.id.blacklistWhitelistButton);
        BlacklistWhitelistActivity lists = next(main, BlacklistWhitelistActivity.class);

        type(lists, R.id.whitelistIPEditText, "203.0.113.5");
        click(lists, R.id.whitelistButton);
        assertEquals("203.0.113.5 added to whitelist successfully", ShadowToast.getTextOfLatestToast());
        // A successful add clears the field, ready for the next address.
        assertEquals("", ((TextView) lists.findViewById(R.id.whitelistIPEditText)).getText().toString());
        // An IPv6 address is taken by the blacklist like an IPv4 one.
        type(lists, R.id.blacklistIPEditText, "2001:db8::99");
        click(lists, R.id.blacklistButton);
        assertTrue(ApiStandIn.whitelist.contains("203.0.113.5"));
        assertTrue(ApiStandIn.blacklist.contains("2001:db8::99"));

        type(lists, R.id.removeIPEditText, "203.0.113.5");
        click(lists, R.id.removeButton);
        assertEquals("203.0.113.5 removed from list successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(ApiStandIn.whitelist.isEmpty());

        menu(lists, R.id.action_help);
        assertEquals(lists.getString(R.string.ip_help),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void anEmptyOrInvalidAddressIsNotListed() {
        // Opened directly, not through the security screen, because only the checks on input are
        // tested.
        BlacklistWhitelistActivity lists = open(org.robolectric.Robolectric.buildActivity(BlacklistWhitelistActivity.class));
        click(lists, R.id.blacklistButton);
        assertEquals("You must enter an IP address.",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // A missing address is reported in a dialog and no toast appears at all.
        assertNull(ShadowToast.getTextOfLatestToast());

        type(lists, R.id.blacklistIPEditText, "203.0.113.256");
        click(lists, R.id.blacklistButton);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was an error proccessing IP 203.0.113.256"));
        // A fourth part above 255 makes the address invalid. The error toast names it, the text
        // stays in the field for correction, and the blacklist remains empty.
        assertEquals("203.0.113.256", ((TextView) lists.findViewById(R.id.blacklistIPEditText)).getText().toString());
        assertTrue(ApiStandIn.blacklist.isEmpty());
    }
}
