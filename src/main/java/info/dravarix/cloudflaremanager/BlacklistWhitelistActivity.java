/*
 * Whitelists, blacklists or removes an IP address through Cloudflare's client API. Each of the
 * three button handlers reads its own text field and, if the text is not empty, stores it in
 * ipAddress and an action code in task before starting IPTask; empty input opens an error dialog
 * instead. IPTask reads those shared fields on a background thread, sends one GET request and sets
 * success when the JSON reply's result is "success". onPostExecute picks its confirmation text
 * from task and clears all three fields.
 */
package info.dravarix.cloudflaremanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistWhitelistActivity extends Activity {

	/**
	 * task holds the action code sent as the a= parameter: "wl", "ban" or "nul"; ipAddress is the
	 * text exactly as typed.
	 */
	String apiKey, email, domain, task, ipAddress;
	/**
	 * Written by doInBackground and reset only after a successful run in onPostExecute.
	 */
	boolean success = false;
	ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blacklist_whitelist);
		
		// recover data
		apiKey = MainActivity.API_KEY;
        email = MainActivity.EMAIL;
        domain = MainActivity.DOMAIN;
        
        final ActionBar actionBar = getActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(Color.rgb(186, 87, 0));
		actionBar.setBackgroundDrawable(colorDrawable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.blacklist_whitelist, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean return_val = true;
	    // Help is handled before the switch; any other id goes to home handling or the superclass.
	    if (item.getItemId() == R.id.action_help) {
	    	helpDialog();
	    } else {
		    switch (item.getItemId()) {
		        case android.R.id.home:
		        	finish();
		            break;
		        default:
		            return_val = super.onOptionsItemSelected(item);
		            break;
		    }
	    }

	    return return_val;
	}
	
	/**
	 * Shows the ip_help string resource; the OK listener is empty, so the button only closes the
	 * dialog.
	 */
	private void helpDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ip_help).setTitle(
                "Help");
        
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        
                    }
                });

        builder.create().show();
        
    }
	
	/**
	 * Takes a View so it can serve as a click handler. Only emptiness is checked, so text such as
	 * a single space is still sent to the server.
	 */
	public void whitelistIP(View view) {
		ipAddress = ((EditText)findViewById(R.id.whitelistIPEditText)).
				getText().toString();
		if (ipAddress.length() > 0) {
			task = "wl";
			new IPTask().execute();
		} else {
			errorDialog();
		}
	}
	
	public void blacklistIP(View view) {
		ipAddress = ((EditText)findViewById(R.id.blacklistIPEditText)).
				getText().toString();
		if (ipAddress.length() > 0) {
			task = "ban";
			new IPTask().execute();
		} else {
			errorDialog();
		}
	}
	
	public void removeIP(View view) {
		ipAddress = ((EditText)findViewById(R.id.removeIPEditText)).
				getText().toString();
		if (ipAddress.length() > 0) {
			task = "nul";
			new IPTask().execute();
		} else {
			errorDialog();
		}
	}
	
	/**
	 * Shown by all three handlers when their field is empty; no request is made in that case.
	 */
	private void errorDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You must enter an IP address.")
                .setTitle("Error");
        
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        
                    }
                });

        builder.create().show();
		
	}
	
	// function to show a toast
    private void showToast(String message, int duration) {

        if (duration == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), message,
                    Toast.LENGTH_SHORT);
            toast.show();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), message,
                    Toast.LENGTH_LONG);
            toast.show();
        }

    }
    
 // asyncTask to do the heavy work off the UI thread
    private class IPTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(BlacklistWhitelistActivity.this);

            mProgressDialog.setMessage("Processing...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);

            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
        	
        	String https_url = "https://www.cloudflare.com/api_json.html?tkn="
					+ apiKey + "&email=" + Uri.encode(email) +
					"&a=" + task + "&key=" + Uri.encode(ipAddress);
			
			URL url;
			
			try {

				url = new URL(https_url);
				HttpsURLConnection con = (HttpsURLConnection) url
						.openConnection();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(con.getInputStream(), "UTF-8"),
						8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				reader.close();
				con.disconnect();
				String result = sb.toString();
				
				try {
					// A body that is not JSON, or that lacks "result", throws JSONException and
					// leaves success false.
					JSONObject json = new JSONObject(result);
					if (json.getString("result").equals("success")) {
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

			return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            mProgressDialog.dismiss();

            if (success) {
            	
            	// Each check matches a single code, so exactly one message appears for the three
            	// codes the handlers set.
            	if (task.equals("wl")) {
            		showToast(ipAddress + " added to whitelist successfully", 0);
            	}
            	if (task.equals("ban")) {
            		showToast(ipAddress + " added to blacklist successfully", 0);
            	}
            	if (task.equals("nul")) {
            		showToast(ipAddress + " removed from list successfully", 0);
            	}
            	
            	((EditText)findViewById(R.id.whitelistIPEditText)).
    			setText("");
            	((EditText)findViewById(R.id.blacklistIPEditText)).
    			setText("");
            	((EditText)findViewById(R.id.removeIPEditText)).
    			setText("");
            	
            	success = false;
                
            } else {

                // This message is shown for every failure, including network errors and unreadable
                // replies, not only for invalid addresses.
                showToast("There was an error proccessing IP " +
                		ipAddress + ". Are you sure it's a valid IP address?", 1);

            }
        }

    }
	
	
}
