/*
 * Shows a registration form, loads license types and languages from the server in the background,
 * checks the input, and posts a registration request. If the server returns a positive applicant
 * id, an OTP dialog opens, and a confirmed OTP sends the user to the login screen. onCreate starts
 * GetLicenseTypesTask, whose result fills the two spinners through refreshLicenseAdapter.
 * attemptRegister later turns the spinner selections back into ids through the maps stored there.
 * RegisterTask writes applicantId on its background thread, and its onPostExecute reads it to
 * choose between the OTP dialog and an error dialog. A non-null mAuthTask blocks a second
 * registration until the running one finishes or is cancelled.
 */
package com.cytenia.drivingapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytenia.drivingapp.LoginActivity;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.bean.Country;
import com.cytenia.drivingapp.ui.dialogs.OTPVerifierDialog;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;
import com.cytenia.drivingapp.utils.CountryManager;
import com.cytenia.drivingapp.utils.OnNetworkObserver;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity{
	
	//Error codes returned by the server when the email or phone number is already registered.
	private static final int EMAIL_EXISTS_ERROR_CODE = 10;
	private static final int PHONE_EXISTS_ERROR_CODE = 11;
	/**
	 * Country whose dial code is sent with the registration. getMyCountry sets it first and the
	 * spinner listener updates it; RegisterTask reads it on the background thread.
	 */
	private Country selCountry = null;
	private AutoCompleteTextView mEmailView = null;
	private EditText mPasswordView = null;
	private AutoCompleteTextView mFullNameView = null;
	private AutoCompleteTextView mPhoneNoView = null;
	private Spinner licenseSpinner;
	private Spinner langSpinner;
	private ArrayAdapter licenseAdapter;
	private ArrayAdapter langAdapter;
	/**
	 * Maps each display name to its server id, in server order. It stays null until the license
	 * request succeeds, which is how attemptRegister knows to use its default ids.
	 */
	private Map<String,Integer> licenseTypes = null;
	private Map<String,Integer> languages = null;
	private View mProgressView;
	/**
	 * Non-null while a registration request runs. attemptRegister returns early in that case, and
	 * RegisterTask clears it in onPostExecute or onCancelled.
	 */
	private AsyncTask<String, Integer, AsyncTaskResult> mAuthTask;
	/**
	 * Stays -1 until a registration reply carries an id. attemptRegister resets it before each
	 * attempt so an id from an earlier reply is not reused.
	 */
	private int applicantId = -1;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);                
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mProgressView = findViewById(R.id.progress_overlay);
		// The result is delivered on the UI thread, so it cannot arrive before onCreate returns,
		// and by then the spinner adapters below exist.
		new GetLicenseTypesTask().execute();
		mEmailView =  (AutoCompleteTextView)findViewById(R.id.email);
		mFullNameView = (AutoCompleteTextView)findViewById(R.id.fullName);
		mPasswordView = (EditText)findViewById(R.id.password);
		mPhoneNoView = (AutoCompleteTextView)findViewById(R.id.phoneNo);
		Spinner countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		// The adapter renders the flag and dial code from each Country; the list order here must
		// match the one indexed in the selection listener.
		ArrayAdapter adapter = new CountryListAdapter(this,R.layout.country_spinner_layout, CountryManager.getCountries(this));
		countrySpinner.setAdapter(adapter);
		countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Looks up the position in a fresh call to getCountries, so it relies on that list
				// having the same order as the one given to the adapter.
				selCountry = CountryManager.getCountries(parent.getContext()).get(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// getMyCountry also assigns selCountry, so a country is set even before the listener
		// fires.
		countrySpinner.setSelection(getMyCountry());
		licenseSpinner = (Spinner) findViewById(R.id.license_spinner);
		licenseAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
		licenseSpinner.setAdapter(licenseAdapter);
		// A placeholder text covers the spinner area; tapping it hides the text, shows the spinner
		// and opens its list at once.
		final TextView licenseDummyText = (TextView)findViewById(R.id.license_spinner_dummy);
		licenseDummyText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				licenseDummyText.setVisibility(View.INVISIBLE);
				licenseSpinner.setVisibility(View.VISIBLE);
				licenseSpinner.performClick();
			}
		});
		langSpinner = (Spinner) findViewById(R.id.lang_spinner);
		langAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
		langSpinner.setAdapter(langAdapter);
		final TextView langDummyText = (TextView)findViewById(R.id.lang_spinner_dummy);
		langDummyText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				langDummyText.setVisibility(View.INVISIBLE);
				langSpinner.setVisibility(View.VISIBLE);
				langSpinner.performClick();
			}
		});
		Button regButton = (Button) findViewById(R.id.register_button);
		regButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptRegister();		
			}
		});
	}
	
	/**
	 * Keeps the maps for the id lookup in attemptRegister and appends their keys, in map order, to
	 * the adapters. setSelection(1) preselects the second entry of each list.
	 */
	private void refreshLicenseAdapter(Map<String,Integer> licenses,Map<String,Integer> langs){
		licenseTypes = licenses;
		languages = langs;
		licenseAdapter.addAll(licenseTypes.keySet());
		licenseSpinner.invalidate();
		licenseSpinner.setSelection(1);
		langAdapter.addAll(languages.keySet());
		langSpinner.invalidate();
		langSpinner.setSelection(1);
	}
	
    @Override
    public boolean onSupportNavigateUp() {
		// The toolbar's up arrow acts like the back button and closes this screen.
		super.onBackPressed();
        return true;
    }

	/**
	 * Checks password, email, name and phone in that order and marks each failing field. focusView
	 * ends on the last failing field, so if both email and phone are empty the phone field gets
	 * focus. The password is checked only when it is not empty.
	 */
	private void attemptRegister() {
		if(mAuthTask != null){
			return;
		}
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mFullNameView.setError(null);


		// Store values at the time of the register attempt.
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();
		String fullName = mFullNameView.getText().toString();
		String phoneNum = mPhoneNoView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password, if the user entered one.
		if (!TextUtils.isEmpty(password) && !AppUtil.isPasswordValid(password)) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!AppUtil.isEmailValid(email)) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}
		// Check name field
		if (TextUtils.isEmpty(fullName)) {
			mFullNameView.setError(getString(R.string.error_field_required));
			focusView = mFullNameView;
			cancel = true;
		}
		// Check phone no
		if (TextUtils.isEmpty(phoneNum)) {
			mPhoneNoView.setError(getString(R.string.error_field_required));
			focusView = mPhoneNoView;
			cancel = true;
		}
		
		if (cancel) {
			// There was an error; don't attempt register and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// License type and language fall back to defaults until they are loaded from the server,
			// or when the server sent none.
			AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
			// Example: if the license request failed, licenseTypes is null and 2 is sent. Once the
			// list is loaded, the selected display name is looked up in the map to get its id.
			int licenseId = 2;
			if(licenseTypes != null && licenseSpinner.getSelectedItem() != null){
				licenseId = licenseTypes.get(licenseSpinner.getSelectedItem());
			}
			// Example: with an empty language list, getSelectedItem returns null and 3 is sent.
			int languageId = 3;
			if(languages != null && langSpinner.getSelectedItem() != null){
				languageId = languages.get(langSpinner.getSelectedItem());
			}
			// Reset before the task starts, so onPostExecute sees only an id set by this reply.
			applicantId = -1;
			mAuthTask = new RegisterTask();
			// The argument order must match the params indices read in
			// RegisterTask.doInBackground: name, email, password, phone, license id, language id.
			mAuthTask.execute(fullName,email,password,phoneNum,String.valueOf(licenseId),String.valueOf(languageId));
		}
	
	}

	/**
	 * Takes the ISO country code from the SIM when it is ready, and otherwise from the current
	 * network. It maps that code to an index in CountryManager's list, stores that entry in
	 * selCountry and returns the index for the spinner.
	 */
	private int getMyCountry(){
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String countryCode;
		if(tm.getSimState() == TelephonyManager.SIM_STATE_READY){			
			countryCode = tm.getSimCountryIso(); 
		}
		else{
			countryCode = tm.getNetworkCountryIso();
		}
		int index = CountryManager.getCountryIndex(this, countryCode);
		selCountry = CountryManager.getCountry(this,index );
		return index;
	}
	/**
	 * Spinner adapter that shows the flag and dial code in the closed spinner, and the flag, name
	 * and dial code in the drop-down. Flags are looked up as drawables named by each country's
	 * resource id.
	 */
	private final class CountryListAdapter extends ArrayAdapter<Country>{
		
		private List<Country> filteredData = null;
		
		public CountryListAdapter(@NonNull Context context,
				@LayoutRes int resource, @NonNull List<Country> objects) {
			super(context, resource, objects);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView,
				@NonNull ViewGroup parent) {
			Country country = getItem(position);
			// Recycled views are reused as they are; only the flag and dial code are rebound
			// below.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.country_spinner_layout, parent,false);
			}
			ImageView imageView = (ImageView)convertView.findViewById(R.id.flagImage);
			// getIdentifier returns 0 when no drawable has that name.
			int imageId = getContext().getResources().getIdentifier(country.getResourceId(), "drawable", getPackageName());
			imageView.setImageResource(imageId);
			TextView dialCode = (TextView)convertView.findViewById(R.id.countryCode);
			// Example: a dial code of 44 is shown as +44.
			dialCode.setText(String.format("+%s", country.getDialCode()));
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The holder is created only when a row is inflated and is stored as the view's tag,
			// so recycled rows skip the findViewById lookups.
			ViewHolder viewHolder = null;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.country_dropdown_layout, parent,false);
				viewHolder = new ViewHolder();
				viewHolder.mImageView = (ImageView)convertView.findViewById(R.id.countryImageInList);
				viewHolder.mNameView = (TextView)convertView.findViewById(R.id.nameInList);
				viewHolder.mDialCode = (TextView)convertView.findViewById(R.id.dialCodeInList);
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Country country = getItem(position);
			int imageId = getContext().getResources().getIdentifier(country.getResourceId(), "drawable", getPackageName());
			viewHolder.mImageView.setImageResource(imageId);
			viewHolder.mNameView.setText(country.getName());
			viewHolder.mDialCode.setText(String.format("+%s", country.getDialCode()));
			return convertView;
		}		
		private class ViewHolder{
			public TextView mDialCode;
			public ImageView mImageView;
			public TextView mNameView;
		}
	}
	/**
	 * Posts the registration on a background thread. It returns a result holding an error for
	 * connection or parse failures; otherwise it holds a message string, or null when no message
	 * applies.
	 */
	public class RegisterTask extends AsyncTask<String, Integer, AsyncTaskResult> {
		@Override
		protected AsyncTaskResult doInBackground(String... params) {
			// selCountry must be non-null here; getMyCountry sets it during onCreate.
			String countryCode = String.valueOf(selCountry.getDialCode());
			final JSONObject json = new JSONObject();
			try {
				json.put("action", "register");
				json.put("name", params[0]);
				json.put("email", params[1]);
				json.put("password", params[2]);
				json.put("countryCode", countryCode);
				json.put("phone", params[3]);
				json.put("license_type", params[4]);
				json.put("lang_Id",params[5]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A null errorMsg means either success, with applicantId set, or a reply that matched
			// none of the cases below.
			String errorMsg = null;		
			try{
				// A CommonException from opening, writing or reading the connection is returned as
				// the task's error.
				HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(), ConnectionUtils.REGISTER_URL, "POST");
				ConnectionUtils.post(getBaseContext(), connection, json);
				final JSONObject result = ConnectionUtils.read(getBaseContext(), connection);
				if(result != null){
					// An error_code other than 10 or 11 leaves errorMsg null and applicantId at
					// -1, which onPostExecute reports as a generic server error.
					if(result.has("error_code")){
						final int errorCode = result.getInt("error_code");
						if(errorCode == EMAIL_EXISTS_ERROR_CODE){ //Email Exists.
							errorMsg = getBaseContext().getString(R.string.error_email_exists);
						}
						else if(errorCode == PHONE_EXISTS_ERROR_CODE){ // Phone No exists
							errorMsg = getBaseContext().getString(R.string.error_phone_exists);
						}
					}
					else if(result.has("otp_msg")){
						// A reply with otp_msg is shown to the user as a message dialog instead of
						// the OTP dialog.
						errorMsg = result.getString("otp_msg");
					}
					else{
						// Only a reply with neither error_code nor otp_msg carries the new id. If
						// id is missing, a JSONException is thrown and returned as an error.
						applicantId = result.getInt("id");
					}
				}
			}catch(CommonException e){
				return new AsyncTaskResult<String>(e);
			} catch (JSONException e) {
				return new AsyncTaskResult<String>(new CommonException(e.getMessage()));
			}
			return new AsyncTaskResult<String>(errorMsg);
		}

		@Override
		protected void onPostExecute(final AsyncTaskResult result) {
			// Cleared first so the user can retry after any outcome.
			mAuthTask = null;
			AppUtil.animateView(mProgressView, View.GONE, 0, 200);
			if(result != null){
				Exception error = result.getError();
				if (error != null){
					AppUtil.showErrorDialog(RegisterActivity.this, error.getMessage());	
				}
				else{ //No errors at server side or UI side. But user may not be verified.
					// applicantId is checked before the message, so any reply that set an id opens
					// the OTP dialog.
					if(applicantId > 0){ //Valid id obtained from server.
						showOtpDialog(getString(R.string.enter_otp));
					}
					else if(result.getResult()!= null){ //Message from server			
						AppUtil.showErrorDialog(RegisterActivity.this, (String)result.getResult());
					}
					else{ //No id and no message from server.
						AppUtil.showErrorDialog(RegisterActivity.this, getString(R.string.error_server));
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Same cleanup as onPostExecute, so a cancelled task does not block later attempts or
			// leave the overlay shown.
			mAuthTask = null;
			AppUtil.animateView(mProgressView, View.GONE, 0, 200);
		}
	}
	/**
	 * Opens the OTP dialog for the current applicant; with applicantId at -1 nothing is shown.
	 */
	private void showOtpDialog(String heading){
    	if(applicantId >= 0){
    		OTPVerifierDialog.createOTPVerifierDialog(this, new OnOTPObserver(), applicantId, heading); 
    	}
	}
	    
    /**
     * Receives callbacks from the OTP dialog. startSending shows the progress overlay and the
     * other two network callbacks hide it. A false result reopens the dialog with a retry heading;
     * a network error shows an error dialog instead.
     */
    private final class OnOTPObserver implements OnNetworkObserver{
    	@Override
		public void onTaskDone(final Object obj) {
			AppUtil.animateView(mProgressView, View.GONE, 0, 200);
			Boolean isValid = (Boolean)obj;
			if(isValid){
				Intent loginIntent = new Intent(RegisterActivity.this,LoginActivity.class);
				startActivity(loginIntent);
			}
			else{
				showOtpDialog(getString(R.string.enter_otp_correct));
			}
		}

		@Override
		public void onNetworkError(final String error) {
			AppUtil.animateView(mProgressView, View.GONE, 0, 200);
			AppUtil.showErrorDialog(RegisterActivity.this, error);
		}

		@Override
		public void startSending() {
			AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
		}
		
		@Override
		public String getDisplayString(int id) {
			return getString(id);
		}
    }
    /**
     * Fetches license types and languages in one GET request, with the action encoded into the
     * URL. It returns both as an array of two maps: index 0 for license types and index 1 for
     * languages.
     */
    public class GetLicenseTypesTask extends AsyncTask<Void, Integer, AsyncTaskResult> {
		@Override
		protected AsyncTaskResult doInBackground(Void... params) {
			final JSONObject json = new JSONObject();
			try {
				json.put("action", "GET_ALL_LICENSE_TYPES");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// LinkedHashMap keeps the server's order, which becomes the spinner order. A repeated
			// name keeps its first position but takes the last id sent for it.
			final Map<String,Integer> typeMap = new LinkedHashMap<String, Integer>(15);
			final Map<String,Integer> langMap = new LinkedHashMap<String, Integer>(15);
			String url = ConnectionUtils.createGETUrl(ConnectionUtils.LICENSE_URL, json);
			try{
				HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(),url, "GET");
				JSONObject result = ConnectionUtils.read(getBaseContext(), connection);
				// A null reply still returns two empty maps. The spinners then stay empty, and
				// attemptRegister falls back to its default ids because nothing is selected.
				if(result != null){
					final JSONArray jsonArray = result.getJSONArray("ALL_LICENSE_TYPES");
					int count = jsonArray.length();
					for(int i=0; i< count;i++){
						JSONObject resObj = jsonArray.getJSONObject(i);
						typeMap.put(resObj.getString("name"), resObj.getInt("licenseId"));
					}
					JSONArray langArray = result.getJSONArray("ALL_LANGUAGES");
					int langCount = langArray.length();
					for(int i=0; i< langCount;i++){
						JSONObject resObj = langArray.getJSONObject(i);
						langMap.put(resObj.getString("UI_NAME"), resObj.getInt("ID"));
					}
				}
			}catch(CommonException e){
				return new AsyncTaskResult<Map<String,Integer>[]>(e);
			} catch (JSONException e) {
				return new AsyncTaskResult<Map<String,Integer>[]>(new CommonException(e.getMessage()));
			}
			@SuppressWarnings("unchecked")
			Map<String,Integer>[] results = new Map[]{typeMap,langMap};
			return new AsyncTaskResult<Map<String,Integer>[]>(results);
		}

		@Override
		protected void onPostExecute(final AsyncTaskResult result) {
			// This task shows no progress overlay, so none is hidden. On error only a dialog
			// appears, and the maps stay null.
			if(result != null){
				Exception error = result.getError();
				if (error != null){
					AppUtil.showErrorDialog(RegisterActivity.this, error.getMessage());	
				}
				else if(result.getResult()!= null){//Valid reply from server.
					@SuppressWarnings("unchecked")
					Map<String,Integer>[] results = (Map<String,Integer>[])result.getResult();
					refreshLicenseAdapter(results[0], results[1]);
				}
			}
		}
	}
}
