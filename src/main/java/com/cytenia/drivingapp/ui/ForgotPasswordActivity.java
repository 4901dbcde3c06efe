/*
 * Lets a user ask for a password reset by email. A tap on the reset button runs attemptReset,
 * which checks the email field and, if it passes, shows the progress overlay and starts ResetTask
 * off the main thread. The task's callbacks hide the overlay and then show the error or open the
 * login screen. mAuthTask is shared by the activity and the task and blocks a second request while
 * one runs.
 */
package com.cytenia.drivingapp.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.cytenia.drivingapp.LoginActivity;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Holds the running reset request, or null when none runs; it is set just before execution and
     * cleared in onPostExecute or onCancelled.
     */
    private AsyncTask<String, Integer, AsyncTaskResult> mAuthTask = null;
    private View mProgressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mProgressView = findViewById(R.id.progress_overlay);
        Button regButton = (Button)findViewById(R.id.reset_button);
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptReset();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar's up arrow like the back key, returning to the previous screen;
        // returning true marks the navigation as handled.
        super.onBackPressed();
        return true;
    }

    private void attemptReset() {
        // Ignores taps while a request is in flight, so repeated taps send one request.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        AutoCompleteTextView mEmailView = (AutoCompleteTextView)findViewById(R.id.email);
        mEmailView.setError(null);
        boolean cancel = false;
        View focusView = null;

        // Store values at the time of the reset attempt.
        String email = mEmailView.getText().toString();

        // An empty field gets the required-field error, and only a non-empty value is checked for
        // email form, so the two messages never show together.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!AppUtil.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the reset and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner.
            AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
            mAuthTask = new ResetTask();
            mAuthTask.execute(email);
        }
    }

    public class ResetTask extends AsyncTask<String, Integer, AsyncTaskResult> {

        @Override
        protected AsyncTaskResult doInBackground(String... params) {
            JSONObject json = new JSONObject();
            try {
                json.put("action", "FORGET_PASSWORD");
                json.put("email", params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = ConnectionUtils.createGETUrl(ConnectionUtils.REGISTER_URL, json);
            try {
                HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(), url, "GET");
                // The reply is read but not used; success means only that read did not throw, and
                // any CommonException is passed back as the result's error.
                ConnectionUtils.read(getBaseContext(), connection);
            } catch (CommonException e) {
                return new AsyncTaskResult<>(e);
            }
            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            // Clearing the task first allows another attempt after an error.
            mAuthTask = null;
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);

            if (result != null) {
                Exception error = result.getError();
                if (error != null) {
                    AppUtil.showErrorDialog(ForgotPasswordActivity.this, error.getMessage());
                } else {
                    Intent login = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
                    startActivity(login);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
        }
    }
}
