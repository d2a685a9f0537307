// Stand-in for the old support library's android.support.v7.app.ActionBarActivity (appcompat-v7),
// which the served AARs no longer match: on Android 4 and later that class used the platform
// action bar, so it is a plain Activity here and getActionBar() gives the theme's action bar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
