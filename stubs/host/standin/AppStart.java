// The start command's host (see README): Robolectric stands in for the Android device here. It
// starts the API stand-in, stores the stand-in account's key, e-mail and first zone as a user who
// has set them up would have them, opens the launcher, MainActivity, and saves a PNG of its window.
// Surefire runs it only when asked for by name (-Dtest=AppStart).
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import info.dravarix.cloudflaremanager.MainActivity;
import info.dravarix.cloudflaremanager.PrefUtils;
import info.dravarix.cloudflaremanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiStandIn.start();
        PrefUtils.saveToPrefs(RuntimeEnvironment.getApplication(), "PREFS_LOGIN_API_KEY", ApiStandIn.key);
        PrefUtils.saveToPrefs(RuntimeEnvironment.getApplication(), "PREFS_LOGIN_EMAIL_KEY", ApiStandIn.email);
        PrefUtils.saveToPrefs(RuntimeEnvironment.getApplication(), "DOMAIN_NAME",
                ApiStandIn.zones.keySet().iterator().next());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = activity.findViewById(R.id.recordListView);
        for (long end = System.currentTimeMillis() + 10_000; list.getCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity is open with " + list.getCount() + " records; its window: "
                + png.getAbsolutePath());
    }
}
