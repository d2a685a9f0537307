/*
 * Sends one request to purge the whole cache of the zone chosen in MainActivity, then reports the
 * outcome with a toast. onCreate copies the key, e-mail and zone from MainActivity's static
 * fields, so MainActivity's onResume must have filled them first. purgeCache, the click handler,
 * starts PurgeTask. PurgeTask shows a modal progress dialog, runs the request on a background
 * thread and records the outcome in the shared success flag. It then dismisses the dialog and
 * picks the toast on the main thread.
 */
package info.dravarix.cloudflaremanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purges the whole cache of MainActivity.DOMAIN with one fpurge_ts request.
 */
public class CacheControlActivity extends Activity {

    /**
     * These are copied once in onCreate, so a settings change made while this screen stays open is
     * only seen when the screen is created again.
     */
    String apiKey, email, domain;
    /**
     * Set by the background task and reset after a success, so each purge starts from false.
     */
    boolean success = false;
    /**
     * Each PurgeTask creates a new dialog here in onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache_control);

        // recover data
        apiKey = MainActivity.API_KEY;
        email = MainActivity.EMAIL;
        domain = MainActivity.DOMAIN;

        final ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(186, 87, 0)));
    }

    public void purgeCache(View view) {
        // A new task is needed for every tap because an AsyncTask instance can run only once. The
        // modal dialog shown in onPreExecute blocks further touches until the task ends.
        new PurgeTask().execute();
    }

    // 0 gives a short toast, and any other value gives a long one.
    private void showToast(String message, int duration) {
        if (duration == 0) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    private class PurgeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(CacheControlActivity.this);
            mProgressDialog.setMessage("Purging cache...");
            mProgressDialog.setIndeterminate(false);
            // Neither back nor a touch outside closes the dialog, so it stays up until
            // onPostExecute dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // v=1 is the only value the purge action takes.
            String https_url = "https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email)
                    + "&a=fpurge_ts&z=" + domain + "&v=1";
            try {
                HttpsURLConnection con = (HttpsURLConnection) new URL(https_url).openConnection();
                // getInputStream throws IOException on a failed connection or an error status,
                // which the outer catch takes, leaving success false. Each line gets its newline
                // back so that the whole body is rebuilt before parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                con.disconnect();
                try {
                    // Only a top-level result of exactly "success" counts. A body that is not
                    // JSON, or has no result key, throws JSONException and leaves success false.
                    if (new JSONObject(sb.toString()).getString("result").equals("success")) {
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nothing is returned. The outcome reaches onPostExecute only through the success
            // field, which is read there on the main thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressDialog.dismiss();
            if (success) {
                showToast("Cache purged successfully", 0);
                // Reset so the next purge starts from false. On failure the flag was never set, so
                // no reset is needed.
                success = false;
            } else {
                showToast("There was an error purging the cache", 1);
            }
        }
    }
}
