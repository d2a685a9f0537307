/*
 * Collects the fields of a new DNS record for the domain held in MainActivity's static fields and
 * sends them to the Cloudflare client API as a rec_new request. Choosing a record type in the
 * spinner shows or hides the priority and proxy-switch rows and stores the type in setRecordType.
 * The Save action reads the form into the set* fields and starts addRecordTask, which builds the
 * request URL from those fields on a background thread. The task sets the shared success flag, and
 * onPostExecute reads it on the UI thread to either close the screen or show an error toast.
 * updateRecord calls equals on setRecordType, so it relies on onItemSelected having stored a type
 * first.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDNSRecordActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * The set* fields carry form values from updateRecord and onItemSelected into the background
	 * task; setUseCloudFlare and setPriority hold ready-made query fragments that start with "&",
	 * or the empty string when they should add nothing to the URL.
	 */
	String apiKey, email, domain, setTTL,
	setRecordType, setName, setValue, setUseCloudFlare = "", setPriority = "";
	/**
	 * Set to true only by doInBackground when the reply reports success, and put back to false in
	 * onPostExecute after a success, so any failure leaves it false.
	 */
	boolean success = false;
	ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dnsrecord);
		
		final ActionBar actionBar = getActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(Color.rgb(186, 87, 0));
		actionBar.setBackgroundDrawable(colorDrawable);
		
		// recover data
		apiKey = MainActivity.API_KEY;
        // These values are copied once, in onCreate, so later changes to MainActivity's static
        // fields are not seen by this screen.
        email = MainActivity.EMAIL;
        domain = MainActivity.DOMAIN;
		
		
		// set up record type Spinner
        Spinner recordTypeSpinner =
        (Spinner)findViewById(R.id.recordTypeSpinnerAdd);
        // onItemSelected compares the selected item's text with "MX", "A", "CNAME" and "AAAA", so
        // entries in this string array must use exactly those spellings to get the type-specific
        // rows.
        ArrayAdapter<CharSequence> recordTypeAdapter =
        		ArrayAdapter.createFromResource(this, R.array.dns_record_array,
        				android.R.layout.simple_spinner_item);
        recordTypeAdapter.setDropDownViewResource
        (android.R.layout.simple_spinner_dropdown_item);
        recordTypeSpinner.setAdapter(recordTypeAdapter);
        // The activity itself is the listener; selecting entry 0 then lets onItemSelected set the
        // priority and proxy rows and setRecordType for the default type.
        recordTypeSpinner.setOnItemSelectedListener(this);
        
        // select the first record type by default
        ((Spinner)findViewById(R.id.recordTypeSpinnerAdd)).setSelection
        (0);
        
        ((TextView)findViewById(R.id.useCloudFlareHeaderTextViewAdd)).setVisibility
        (View.GONE);
    	((Switch)findViewById(R.id.useCloudFlareSwitchAdd)).setVisibility
        (View.GONE);
        
        // offer the domain as autocomplete suggestion for the value field
        AutoCompleteTextView actv = (AutoCompleteTextView)findViewById(R.id.valueEditTextAdd);
        // The suggestion list has a single entry, the zone's domain name.
        String[] suggestions = {domain};
        ArrayAdapter adapter = 
             new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,suggestions);
        actv.setAdapter(adapter);
        
        final CheckBox isAutoTTLCheckBox = (CheckBox)findViewById(R.id.autoTTLCheckBoxAdd);
        
        // Until the box first changes, the TTL field keeps whatever enabled state the layout gives
        // it.
        isAutoTTLCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isAutoTTLCheckBox.isChecked()) {
					((EditText)findViewById(R.id.ttlEditTextAdd)).setEnabled(false);
				} else {
					((EditText)findViewById(R.id.ttlEditTextAdd)).setEnabled(true);
				}
				
			}
        	
        });
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, 
            int pos, long id) {
		
        // react to which Spinner made the call
        switch (parent.getId()) {
        case R.id.recordTypeSpinnerAdd:
        	// The priority row is shown only for MX, matching updateRecord, which adds a prio
        	// parameter only for MX.
        	if (parent.getItemAtPosition(pos).toString().equals("MX")) {
        		((TextView)findViewById(R.id.priorityHeaderTextViewAdd)).setVisibility
        		(View.VISIBLE);
            	((EditText)findViewById(R.id.priorityEditTextAdd)).setVisibility
            	(View.VISIBLE);
        	} else {
        		((TextView)findViewById(R.id.priorityHeaderTextViewAdd)).setVisibility
        		(View.GONE);
            	((EditText)findViewById(R.id.priorityEditTextAdd)).setVisibility
            	(View.GONE);
        	}
        	// The proxy switch is shown only for A, CNAME and AAAA; updateRecord drops
        	// service_mode for every other type, so a switch left on before changing type is not
        	// sent.
        	if (parent.getItemAtPosition(pos).toString().equals("A") ||
        			parent.getItemAtPosition(pos).toString().equals("CNAME") ||
        			parent.getItemAtPosition(pos).toString().equals("AAAA")) {
        		((TextView)findViewById(R.id.useCloudFlareHeaderTextViewAdd)).setVisibility
        		(View.VISIBLE);
            	((Switch)findViewById(R.id.useCloudFlareSwitchAdd)).setVisibility
            	(View.VISIBLE);
        	} else {
        		((TextView)findViewById(R.id.useCloudFlareHeaderTextViewAdd)).setVisibility
        		(View.GONE);
            	((Switch)findViewById(R.id.useCloudFlareSwitchAdd)).setVisibility
            	(View.GONE);
        	}
        	if (parent.getItemAtPosition(pos).toString().equals("CNAME")) {
        		((TextView)findViewById(R.id.valueHeaderTextViewAdd)).setText
        		("POINTS TO");
        	} else {
        		((TextView)findViewById(R.id.valueHeaderTextViewAdd)).setText
        		("VALUE/CONTENT");
        	}
            // Stored last, after the rows are adjusted; this is the value updateRecord and the
            // request use as the type.
            setRecordType = parent.getItemAtPosition(pos).toString();
            break;
        }
        
    }

	@Override
    public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_dnsrecord, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean return_val = true;
	    int id = item.getItemId();
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            break;
	        default:
				// Save is checked in the default branch; the break skips the super call, so the
				// item counts as handled and true is returned.
				if (id == R.id.action_save) {
					updateRecord();
					break;
				}
	            return_val = super.onOptionsItemSelected(item);
	            break;
	    }

	    return return_val;
	}
	
	/**
	 * Example: type A, name "www", auto TTL checked and the switch on gives setTTL "1",
	 * setUseCloudFlare "&service_mode=1" and setPriority "".
	 */
	public void updateRecord() {
		
		setName = ((EditText)findViewById(R.id.nameEditTextAdd)).getText().toString();
        setValue = ((EditText)findViewById(R.id.valueEditTextAdd)).getText().toString();
		
		CheckBox isAutoTTLCheckBox = (CheckBox)findViewById(R.id.autoTTLCheckBoxAdd);
		if (isAutoTTLCheckBox.isChecked()) {
			// With auto TTL the field's text is ignored and the fixed value 1 is sent instead.
			setTTL = "1";
		} else {
			setTTL = ((EditText)findViewById(R.id.ttlEditTextAdd)).getText().toString();
		}
		
		// The switch is read even when it is hidden; the type check below then clears the fragment
		// for types that do not use it.
		if (((Switch)findViewById(R.id.useCloudFlareSwitchAdd)).isChecked()) {
			
			setUseCloudFlare = "&service_mode=1";
			
		} else {
			
			setUseCloudFlare = "&service_mode=0";
			
		}
		
		if (setRecordType.equals("A") ||
				setRecordType.equals("CNAME") ||
				setRecordType.equals("AAAA")) {
		
		} else {
			setUseCloudFlare = "";
		}
		
		// Only MX records send a priority. The field's text is encoded and appended, so an empty
		// field sends "&prio=".
		if (setRecordType.equals("MX")) {
			setPriority = "&prio=" + Uri.encode(
					((EditText)findViewById(R.id.priorityEditTextAdd)).getText().toString());
		} else {
			setPriority = "";
		}
        
		// A new task object is made on each save, because an AsyncTask instance can only be
		// executed once.
		new addRecordTask().execute();
		
	}
	
	// function to show a toast
	private void showToast(String message, int selector) {
	
		// 0 gives a short toast; any other value gives a long one.
		if (selector == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_LONG);
			toast.show();
		}
		
	}
	
	// asynctask for adding a DNS record
	private class addRecordTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
				
			// The dialog cannot be cancelled by back or an outside touch, so it stays up until
			// onPostExecute dismisses it.
			mProgressDialog = new ProgressDialog(AddDNSRecordActivity.this);
				
			mProgressDialog.setMessage("Adding record...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
				
			mProgressDialog.show();
				
		}

		/**
		 * Sends one HTTPS GET, reads the whole body, parses it as JSON and sets success only when
		 * its "result" field equals "success"; the Void result carries nothing.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			// Free text and typed values are passed through Uri.encode. Every other value is
			// concatenated as-is.
			String https_url = "https://www.cloudflare.com/api_json.html?tkn="
					+ apiKey + "&email=" + Uri.encode(email) + "&a=rec_new&z=" + domain
					+ "&type=" + setRecordType + "&name=" + Uri.encode(setName)
					+ "&content=" + Uri.encode(setValue) + "&ttl=" + Uri.encode(setTTL) + setUseCloudFlare
					+ setPriority;
			
			URL url;
			
			try {

				url = new URL(https_url);
				HttpsURLConnection con = (HttpsURLConnection) url
						.openConnection();
				// The reader's buffer is 8 characters; each line read gets a newline appended, so
				// the body is rebuilt line by line before parsing.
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
					// A body that is not JSON, or that has no "result" key, throws JSONException,
					// which is printed and leaves success false.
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
			
			// On success the screen closes after the toast; on failure it stays open with the form
			// filled in, so Save can be pressed again.
			mProgressDialog.dismiss();
			
			if (success) {
				
				showToast("DNS record added successfully", 0);
				finish();
				success = false;
				
			} else {
				
				showToast("There was an error adding the DNS record", 1);
				
			}
			
		}
		
	}
	
	
	
}
