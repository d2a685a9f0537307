/*
 * Shows an edit form for one DNS record, which arrives in the launching intent as a serializable
 * "DNSRecord" extra, and prefills the type, name, value, TTL, proxy switch and MX priority. When
 * the spinner selection changes, onItemSelected shows or hides the priority and proxy rows and
 * stores the chosen type in setRecordType. The save action runs updateRecord, which copies the
 * form into the set* fields and then starts updateRecordTask. That task sends a rec_edit request
 * to the CloudFlare JSON API off the UI thread and reports the result in a toast. The API key,
 * e-mail and zone are read from static fields of MainActivity.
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
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EditDNSRecordActivity extends Activity implements AdapterView.OnItemSelectedListener{
	
	ProgressDialog mProgressDialog;
	
	DNSRecord clickedDNSRecord;
	
	String apiKey;
	String email;
	String domain;
	
	/**
	 * The index found in this list is passed to the spinner as a position, so the preselected type
	 * is correct only if this order matches dns_record_array.
	 */
	ArrayList<String> recordTypes = new ArrayList<String>();
	
	String setName;
	String setValue;
	String setTTL;
	/**
	 * Holds "", "&service_mode=1" or "&service_mode=0" and is appended to the request URL as it
	 * is.
	 */
	String setUseCloudFlare = "";
	/**
	 * Set only in onItemSelected, and read by updateRecord to decide which optional parameters to
	 * send.
	 */
	String setRecordType;
	/**
	 * Holds either "" or "&prio=" followed by the encoded priority, ready to append to the URL.
	 */
	String setPriority;
	
	/**
	 * Set on the background thread, then read and reset in onPostExecute. It stays false after any
	 * network or JSON failure.
	 */
	boolean success = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_dnsrecord);
		
		//Set action bar color.
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(186, 87, 0)));
		
		// If the extra is absent this is null, and the getType calls below throw
		// NullPointerException.
		clickedDNSRecord = (DNSRecord) getIntent().getSerializableExtra("DNSRecord");
		
		//Set API values.
		apiKey = MainActivity.API_KEY;
		email = MainActivity.EMAIL;
		domain = MainActivity.DOMAIN;
		
	    //Populate recordTypes with values.
	    recordTypes.add("A");
	    recordTypes.add("CNAME");
	    recordTypes.add("MX");
	    recordTypes.add("TXT");
	    recordTypes.add("SPF");
	    recordTypes.add("AAAA");
	    recordTypes.add("NS");
	    recordTypes.add("LOC");
	    
        
        //Set up DNS record type spinner.
		final Spinner recordTypeSpinner = (Spinner) findViewById(R.id.recordTypeSpinner);
		ArrayAdapter<CharSequence> recordTypeAdapter = ArrayAdapter.createFromResource(this, R.array.dns_record_array, android.R.layout.simple_spinner_item);
		recordTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		recordTypeSpinner.setAdapter(recordTypeAdapter);
		recordTypeSpinner.setOnItemSelectedListener(this);
		
		
		//Populate AutoCompleteTextView list values with domain name.
		AutoCompleteTextView actv = (AutoCompleteTextView)findViewById(R.id.valueEditText);
		// The only suggestion offered is the zone's own domain, which is handy when typing a CNAME
		// target.
		String[] suggestions={domain};
		ArrayAdapter adapter =new ArrayAdapter(this,android.R.layout.simple_list_item_1,suggestions);
		actv.setAdapter(adapter);
		
		
		//Set default values for everything on page.
		//Set default value for DNS record type.
		for (int i =0; i < recordTypes.size(); i++) {
			// For example, a record of type "MX" matches index 2, so position 2 is selected. A
			// type missing from the list leaves the spinner's initial selection unchanged.
			if (clickedDNSRecord.getType().equals(recordTypes.get(i))) {
				((Spinner) findViewById(R.id.recordTypeSpinner)).setSelection(i);
			}
		}
		
		((EditText) findViewById(R.id.nameEditText)).setText(clickedDNSRecord.getName());
		((EditText) findViewById(R.id.valueEditText)).setText(clickedDNSRecord.getValue());
		((EditText) findViewById(R.id.ttlEditText)).setText(clickedDNSRecord.getTTL());
		
		//Set default value for CloudFlare switch.
		((Switch) findViewById(R.id.useCloudFlareSwitch)).setChecked(clickedDNSRecord.isCloudEnabled());
		
		//Set MX priority value
		if (clickedDNSRecord.getType().equals("MX")) {
			((TextView) findViewById(R.id.priorityHeaderTextView)).setVisibility(View.VISIBLE);
			((EditText) findViewById(R.id.priorityEditText)).setVisibility(View.VISIBLE);
			((EditText) findViewById(R.id.priorityEditText)).setText(clickedDNSRecord.getPriority());
			
		}
		
		//Display CloudFlare toggle if necessary
		if (clickedDNSRecord.getType().equals("A") || clickedDNSRecord.getType().equals("CNAME") || clickedDNSRecord.getType().equals("AAAA")) {
			((TextView) findViewById(R.id.useCloudFlareHeaderTextView)).setVisibility(View.VISIBLE);
			((Switch) findViewById(R.id.useCloudFlareSwitch)).setVisibility(View.VISIBLE);
		}
		
		//Set default values for TTL.
		
		if (clickedDNSRecord.isAutoTTL()) {
			((EditText) findViewById(R.id.ttlEditText)).setEnabled(false);
			((CheckBox) findViewById(R.id.autoTTLCheckBox)).setChecked(true);
		}
		else {
			((EditText) findViewById(R.id.ttlEditText)).setEnabled(true);
			((CheckBox) findViewById(R.id.autoTTLCheckBox)).setChecked(false);
		}
		
		
		final CheckBox isAutoTTLCheckBox = (CheckBox) findViewById(R.id.autoTTLCheckBox);
		// The listener is attached after the initial setChecked, so the prefill above sets the
		// field's enabled state directly.
		isAutoTTLCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isAutoTTLCheckBox.isChecked()) {
					((EditText) findViewById(R.id.ttlEditText)).setEnabled(false);
				}
				else {
					((EditText) findViewById(R.id.ttlEditText)).setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Only the type spinner is handled; any other parent falls through with no effect.
		switch(parent.getId()) {
		case R.id.recordTypeSpinner:
			if (parent.getItemAtPosition(pos).toString().equals("MX")) {
				((TextView) findViewById(R.id.priorityHeaderTextView)).setVisibility(View.VISIBLE);
				((EditText) findViewById(R.id.priorityEditText)).setVisibility(View.VISIBLE);
			}
			else {
				((TextView) findViewById(R.id.priorityHeaderTextView)).setVisibility(View.GONE);
				((EditText) findViewById(R.id.priorityEditText)).setVisibility(View.GONE);
			}
			if (parent.getItemAtPosition(pos).toString().equals("A") || parent.getItemAtPosition(pos).toString().equals("CNAME") || parent.getItemAtPosition(pos).toString().equals("AAAA")) {
				((TextView) findViewById(R.id.useCloudFlareHeaderTextView)).setVisibility(View.VISIBLE);
				((Switch) findViewById(R.id.useCloudFlareSwitch)).setVisibility(View.VISIBLE);
			}
			else {
				((TextView) findViewById(R.id.useCloudFlareHeaderTextView)).setVisibility(View.GONE);
				((Switch) findViewById(R.id.useCloudFlareSwitch)).setVisibility(View.GONE);
			}
			// Only the header label changes; the value is always sent as the content parameter.
			if (parent.getItemAtPosition(pos).toString().equals("CNAME")) {
				((TextView) findViewById(R.id.valueHeaderTextView)).setText("POINTS TO");
			}
			else {
				((TextView) findViewById(R.id.valueHeaderTextView)).setText("VALUE/CONTENT");
			}
			// This is the only place setRecordType is assigned, and updateRecord depends on it.
			setRecordType = parent.getItemAtPosition(pos).toString();
			
		}	
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_dnsrecord, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean returnVal = true;
		int id = item.getItemId();
		// Save builds and sends the update. Home closes the screen. Any other item is passed to
		// the superclass, whose result is returned.
		if (id == R.id.action_save) {
			updateRecord();
		}
		else {
			switch (item.getItemId()) {
				case android.R.id.home:
					finish();
				break;
				default: returnVal = super.onOptionsItemSelected(item);
			}
		}
		return returnVal;
	}
	
	public void updateRecord() {
		// Name and value are sent as typed, with encoding applied later when the URL is built.
		setName = ((EditText) findViewById(R.id.nameEditText)).getText().toString();
		setValue = ((EditText) findViewById(R.id.valueEditText)).getText().toString();
		CheckBox isAutoTTLCheckBox = (CheckBox) findViewById(R.id.autoTTLCheckBox);
		if (isAutoTTLCheckBox.isChecked()) {
			// Auto TTL is sent as "1". When unchecked, typed text such as "3600" is sent instead.
			setTTL = "1";
		}
		else {
			setTTL = ((EditText) findViewById(R.id.ttlEditText)).getText().toString();
		}
		
		//Set value for CloudFlare switch.
		Switch isUseCloudFlareSwitch = (Switch) findViewById(R.id.useCloudFlareSwitch);
		if (isUseCloudFlareSwitch.isChecked()) {
			setUseCloudFlare = "&service_mode=1";
		}
		else {
			setUseCloudFlare = "&service_mode=0";
		}
		// The proxy parameter is sent only for A, CNAME and AAAA. An MX record, for example, gets
		// "" even if the hidden switch is on.
		if (!setRecordType.equals("A") && !setRecordType.equals("CNAME") && !setRecordType.equals("AAAA")) {
			setUseCloudFlare = "";
		}
		
		//Get MX record priority value
		if (setRecordType.equals("MX")) {
			// For example, a typed "10" gives "&prio=10". For other types, no priority parameter
			// is sent.
			setPriority = "&prio=" + Uri.encode(((EditText) findViewById(R.id.priorityEditText)).getText().toString());
		}
		else {
			setPriority = "";
		}
		
		
		// The task reads the set* fields just assigned, so they must all be filled before it
		// starts.
		new updateRecordTask().execute();	
	}
		
	

	//Displays a toast; 0 shows it short, anything else long.
	private void showToast(String text, int duration) {
		if (duration == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			toast.show();
		}
		else {
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	private class updateRecordTask extends AsyncTask<Void, Void, Void> {
	    /**
	     * The dialog cannot be dismissed by the user, so it stays up until onPostExecute closes
	     * it.
	     */
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mProgressDialog = new ProgressDialog(EditDNSRecordActivity.this);
			mProgressDialog.setMessage("Updating record...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
	    }
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// The e-mail, name, content, TTL and priority are passed through Uri.encode. The
			// last two pieces already start with "&" or are empty. For example, an MX record with
			// a 300 TTL and priority 10 ends in "&ttl=300&prio=10", while an A record with auto
			// TTL and the switch on ends in "&ttl=1&service_mode=1".
			String https_url = "https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email) + "&a=rec_edit&z=" + domain + "&type=" + setRecordType + "&id=" + clickedDNSRecord.getID() + "&name=" + Uri.encode(setName) + "&content=" + Uri.encode(setValue) + "&ttl=" + Uri.encode(setTTL) + setUseCloudFlare + setPriority;
	        URL url;
	        try {
	            url = new URL(https_url);
	            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
	            // Collects the whole response, adding a newline after each line, before parsing it
	            // as one JSON object.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null)
	            {
	                sb.append(line + "\n");
	            }
	            reader.close();
	            con.disconnect();
	            String result = sb.toString();
	            
	            JSONObject jsonResult;
				try {
					jsonResult = new JSONObject(result);
					// getString throws if "result" is missing. Only the exact value "success" sets
					// the flag.
					String recResult = jsonResult.getString("result");
					if (recResult.equals("success")) {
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
	    	// The flag is cleared after a success so the next save starts from false.
	    	if (success == true) {
	    		showToast("DNS record updated successfully", 0);
	    		success = false;
	    	}
	    	else {
	    		showToast("There was an error updating the DNS record", 1);
	    	}
	    }
	}	
}
