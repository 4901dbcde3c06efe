/*
 * Settings screen with three fixed rows: change password, license type and language. On create,
 * GetLicenseTypesTask fetches both lists from the server in the background; when they arrive they
 * are stored as name-to-id maps and the list is redrawn so the two spinners fill up. Spinner
 * choices land in selectedLicense and selectedLang. The save menu action turns them back into ids
 * and SaveTask sends them; on success the license name is stored in ApplicantDetails and the
 * screen closes. A password change goes through a dialog whose progress and result come back
 * through OnChangeObserver.
 */
package com.cytenia.drivingapp.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.ui.dialogs.ChangePasswordDialog;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;
import com.cytenia.drivingapp.utils.OnNetworkObserver;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Passed to CustomSpinnerAdapter to pick its label format; any value other than
     * LICENSE_SPINNER gets the language format.
     */
    private static int LICENSE_SPINNER = 10;
    private static int LANG_SPINNER = 11;
    private AsyncTask<String, Integer, AsyncTaskResult> mSaveTask;
    private View mProgressView;
    private ArrayAdapter listAdapter;
    private ListView mSettingsListView;
    /**
     * Both maps stay null until GetLicenseTypesTask succeeds; they map display name to server id.
     */
    private Map<String, Integer> licenseTypes = null;
    private Map<String, Integer> languages = null;
    /**
     * Only the count of these strings matters: it fixes the number of rows and view types, while
     * getView picks each row's content by position.
     */
    private String[] LIST_ITEMS = {"CH_PASSWORD", "LICENSE_TYPES", "LANG_TYPES"};
    /**
     * Written by the spinner listeners; null until a spinner reports a selection.
     */
    private String selectedLicense = null;
    private String selectedLang = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // onPostExecute runs on the main thread, so it cannot come before onCreate has finished
        // assigning mSettingsListView, which refreshLicenseAdapter uses.
        new GetLicenseTypesTask().execute();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mProgressView = findViewById(R.id.progress_overlay);

        mSettingsListView = (ListView) findViewById(R.id.settingsList);
        mSettingsListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        listAdapter = new SettingsListAdapter(this, R.layout.answer_item, LIST_ITEMS);
        mSettingsListView.setAdapter(listAdapter);

        mSettingsListView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                System.out.println("onItemClick " + position + " id is " + id);
                // Position 0 opens the password dialog; positions 1 and 2 open the row's spinner
                // as if it had been tapped.
                switch (position) {
                    case 0:
                        ChangePasswordDialog.createChangePasswordDialog(SettingsActivity.this, new OnChangeObserver());
                        break;
                    case 1:
                        final Spinner licenseSpinner = (Spinner) view.findViewById(R.id.single_spinner);
                        licenseSpinner.performClick();
                        break;
                    case 2:
                        final Spinner langSpinner = (Spinner) view.findViewById(R.id.single_spinner);
                        langSpinner.performClick();
                        break;
                    default:
                }
            }
        });
    }

    /**
     * invalidateViews makes the list call getView again for every row, which rebuilds both
     * spinners from the new maps.
     */
    private void refreshLicenseAdapter(Map<String, Integer> licenses, Map<String, Integer> langs) {
        this.licenseTypes = licenses;
        this.languages = langs;
        mSettingsListView.invalidateViews();
    }

    /**
     * Receives the password dialog's progress: startSending shows the overlay at 0.4 alpha and
     * both completion paths hide it before showing a dialog.
     */
    private final class OnChangeObserver implements OnNetworkObserver {

        public OnChangeObserver() {
        }

        @Override
        public void onTaskDone(Object result) {
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
            AppUtil.showInfoDialog(SettingsActivity.this, getString(R.string.password_saved));
        }

        @Override
        public void onNetworkError(String errorMessage) {
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
            AppUtil.showErrorDialog(SettingsActivity.this, errorMessage);
        }

        @Override
        public void startSending() {
            AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
        }

        @Override
        public String getDisplayString(int resId) {
            return SettingsActivity.this.getString(resId);
        }
    }

    /**
     * Up navigation behaves like the back key.
     */
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.constant_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        if (item.getItemId() == R.id.action_save) {
            // -1 marks a value that was not chosen or whose list has not loaded; it is sent as
            // null. With selectedLicense "B" and a map {"B"=3}, the first parameter is "3".
            int licenseId = -1;
            if(selectedLicense != null && licenseTypes != null) {
                licenseId = licenseTypes.get(selectedLicense);
            }
            int langId = -1;
            if(selectedLang != null && languages != null) {
                langId = languages.get(selectedLang);
            }
            // params[0] carries the license id and params[1] the language id.
            new SaveTask().execute(licenseId != -1  ? String.valueOf(licenseId) : null, langId != -1 ? String.valueOf(langId) : null);
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    public class SaveTask extends AsyncTask<String, Integer, AsyncTaskResult> {

        @Override
        protected void onPreExecute() {
            AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
        }

        @Override
        protected AsyncTaskResult doInBackground(String... params) {

            // Builds an UPDATE_BASICS request for the logged-in user, adding only the fields the
            // user has a selection for.
            final JSONObject json = new JSONObject();
            try {
                json.put("action", "UPDATE_BASICS");
                json.put("id", ApplicantDetails.INSTANCE.getUserId());

                if(selectedLicense != null) {
                    json.put("LIC_ID", params[0]);
                }
                if(selectedLang != null) {
                    json.put("LANG_ID", params[1]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JSON goes out as part of a GET URL built by createGETUrl.
            final String url = ConnectionUtils.createGETUrl(ConnectionUtils.REGISTER_URL, json);
            HttpURLConnection requestServer = null;
            try {
                requestServer = ConnectionUtils.getConnection(getBaseContext(), url, "GET");
                // The response body is not used; only a thrown CommonException counts as failure.
                ConnectionUtils.read(getBaseContext(), requestServer);
            } catch (CommonException e) {
                return new AsyncTaskResult<Object>(e);
            }

            return new AsyncTaskResult<Object>(true);
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult result) {
            // Cleared here; the field is otherwise only declared in the code shown.
            mSaveTask = null;

            if (result != null) {
                final CommonException error = result.getError();
                if (error != null) {
                    // An invalid application id logs the user out instead of showing an error
                    // dialog.
                    if(error.getErrorCode() == CommonException.INVALID_APPLICATION_ID){
                        AppUtil.logout(SettingsActivity.this);
                    }else {
                        AppUtil.animateView(mProgressView, View.GONE, 0, 200);
                        AppUtil.showErrorDialog(SettingsActivity.this, error.getMessage());
                    }
                } else {
                    // Only the license name is stored locally; the language choice is sent to the
                    // server but not saved here.
                    ApplicantDetails.INSTANCE.setLicenseType(selectedLicense);
                    AppUtil.animateView(mProgressView, View.GONE, 0, 200);
                    finish();
                }
            }
        }
    }

    /**
     * Loads all license types and languages in one request and hands both maps back as a
     * two-element array.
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

           // LinkedHashMap keeps the server's order, so the spinners list entries as received; a
           // repeated name keeps the id of its last occurrence.
           final Map<String, Integer> typeMap = new LinkedHashMap<String, Integer>(15);
           final Map<String, Integer> langMap = new LinkedHashMap<String, Integer>(15);

            final String url = ConnectionUtils.createGETUrl(ConnectionUtils.LICENSE_URL, json);
            HttpURLConnection requestServer = null;
            try {
                requestServer = ConnectionUtils.getConnection(getBaseContext(), url, "GET");
                final JSONObject result = ConnectionUtils.read(getBaseContext(), requestServer);
                // A null response leaves both maps empty and still counts as success, so the
                // spinners stay empty.
                if (result != null) {
                    final JSONArray jsonArray = result.getJSONArray("ALL_LICENSE_TYPES");
                    final int typeCount = jsonArray.length();
                    JSONObject resObj;
                    for (int i = 0 ; i < typeCount ; i ++) {
                        resObj = jsonArray.getJSONObject(i);
                        typeMap.put(resObj.getString("name"), resObj.getInt("licenseId"));
                    }
                    final JSONArray langArray = result.getJSONArray("ALL_LANGUAGES");
                    final int langCount = langArray.length();
                    JSONObject langObj;
                    for (int i = 0 ; i < langCount ; i ++) {
                        langObj = langArray.getJSONObject(i);
                        langMap.put(langObj.getString("UI_NAME"), langObj.getInt("ID"));
                    }
                }
            } catch (CommonException e) {
                return new AsyncTaskResult<Object>(e);
            } catch (JSONException e) {
                return new AsyncTaskResult<Object>(e);
            }

            // Index 0 holds license types and index 1 languages; onPostExecute casts them back in
            // that order.
            final Map[] results = new Map[2];
            results[0] = typeMap;
            results[1] = langMap;
            return new AsyncTaskResult<Object>(results);
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult result) {
            if (result != null) {
                final Exception error = result.getError();
                if (error != null) {
                    // On failure the maps stay null, so the spinners remain empty and saving sends
                    // no ids.
                    AppUtil.showErrorDialog(SettingsActivity.this, error.getMessage());
                } else {
                    if (result.getResult() != null) {
                        final Map<String, Integer>[] results = (Map<String, Integer>[]) result.getResult();
                        refreshLicenseAdapter(results[0], results[1]);
                    }
                }
            }
        }
    }

    /** Name of the applicant's current language, "English" if not found. */
    private String ownLanguage() {
        // Scans the map for the first name whose id equals the applicant's language id; the
        // fallback is kept when the maps are missing, empty or have no match.
        String langValue = "English";
        if(languages != null && languages.size() > 0){
            for(final String lang : languages.keySet()) {
                if(languages.get(lang).intValue() == ApplicantDetails.INSTANCE.getLanguageId()) {
                    langValue = lang;
                    break;
                }
            }
        }
        return langValue;
    }

    /**
     * Starts empty and is filled through addAll; every label is wrapped in the license or language
     * format string.
     */
    private final class CustomSpinnerAdapter extends ArrayAdapter<String> {

        private int spinnerType = -1;
        
        public CustomSpinnerAdapter(@NonNull Context context, @LayoutRes int resource, int type) {
            super(context, resource);
            spinnerType = type;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // The base adapter supplies a TextView already holding the item's name, which is then
            // rewrapped.
            final TextView row = (TextView) super.getView(position, convertView, parent);

            if(spinnerType == LICENSE_SPINNER) {
                // For position -1 the applicant's stored license is shown instead of the row text.
                String licenseValue = String.format(getString(R.string.license_is), position == -1 ? ApplicantDetails.INSTANCE.getLicenseType() : row.getText());
                row.setText(licenseValue);
            } else {
                // For position -1 the applicant's own language name is shown instead.
                String langValue = String.format(getString(R.string.lang_is), position == -1 ? ownLanguage() : row.getText());
                row.setText(langValue);
            }
            return row;
        }
    }

    private final class SettingsListAdapter extends ArrayAdapter<String> {

        public SettingsListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull String[] objects) {
            super(context, resource, objects);
        }

        // Each row has its own view type, so the list recycles a row only into the same row.
        @Override
        public int getViewTypeCount() {
            return LIST_ITEMS.length;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Thanks to one view type per position, a convertView handed in here was built for
            // this same position, so the casts below hold.
            switch (position){
                case 0:
                    if(convertView == null) {
                        convertView = getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
                    }
                    final TextView text = (TextView)convertView;
                    text.setText(getString(R.string.change_password));
                    // Bottom gravity lines the text up with the spinner rows.
                    text.setGravity(Gravity.BOTTOM);
                    break;
                case 1:
                    if(convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.single_text_combo_layout, parent, false);
                    }
                    final Spinner licenseSpinner = (Spinner)convertView;
                    // The listener and adapter are replaced on every getView, so a redraw after
                    // the maps load shows the new entries.
                    licenseSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            // Also fires when the setSelection below takes effect, so
                            // selectedLicense holds the current license even if the user never
                            // opens the spinner.
                            selectedLicense = (String)adapterView.getItemAtPosition(position);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    // A new adapter is built on each redraw so it reflects the current
                    // licenseTypes map.
                    final ArrayAdapter licenseAdapter = new CustomSpinnerAdapter(SettingsActivity.this, android.R.layout.simple_spinner_item, LICENSE_SPINNER);
                    licenseSpinner.setAdapter(licenseAdapter);
                    if(licenseTypes != null && licenseTypes.size() > 0) {
                        licenseAdapter.addAll(licenseTypes.keySet());
                    }
                    // Untouched, each spinner shows and keeps the applicant's own value.
                    licenseSpinner.setSelection(licenseAdapter.getPosition(ApplicantDetails.INSTANCE.getLicenseType()));
                    break;
                case 2:
                    if(convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.single_text_combo_layout, parent, false);
                    }

                    final Spinner langSpinner = (Spinner)convertView;
                    langSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            // Like the license listener, this also fires for the preset selection,
                            // so selectedLang starts out as the applicant's language.
                            selectedLang = (String)adapterView.getItemAtPosition(position);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    final ArrayAdapter langAdapter = new CustomSpinnerAdapter(SettingsActivity.this, android.R.layout.simple_spinner_item, LANG_SPINNER);
                    langSpinner.setAdapter(langAdapter);

                    if(languages != null && languages.size() > 0) {
                        langAdapter.addAll(languages.keySet());
                    }
                    // Preselects the applicant's language by the name that ownLanguage finds.
                    langSpinner.setSelection(langAdapter.getPosition(ownLanguage()));
                    break;
                default:
                    break;
            }
            // Gives every row, whatever its kind, a minimum height of 150 pixels.
            convertView.setMinimumHeight(150);
            return convertView;
        }
    }
}
