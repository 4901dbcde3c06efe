/*
 * Signs a user in: attemptLogin checks the email and password fields locally, and only when both
 * pass does it show the progress overlay and run UserLoginTask, which posts a login JSON to the
 * backend off the main thread. The reply fills the shared ApplicantDetails singleton. An
 * OTP-verified applicant goes to WelcomeActivity, and any other applicant gets the OTP dialog.
 * That dialog's OnOTPObserver callbacks drive the overlay and either open the welcome screen or
 * ask for the code again. mAuthTask guards against a second request: it is set when a task starts
 * and cleared when that task finishes or is cancelled.
 */
package com.cytenia.drivingapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.cytenia.drivingapp.ui.ForgotPasswordActivity;
import com.cytenia.drivingapp.ui.RegisterActivity;
import com.cytenia.drivingapp.ui.WelcomeActivity;
import com.cytenia.drivingapp.ui.dialogs.OTPVerifierDialog;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;
import com.cytenia.drivingapp.utils.OnNetworkObserver;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in screen, the app's launcher.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Non-null exactly while a login request is running; attemptLogin returns early then, so
     * repeated taps on sign-in send only one request.
     */
    private AsyncTask<String, Integer, AsyncTaskResult> mAuthTask = null;
    private AutoCompleteTextView mEmailView = null;
    private EditText mPasswordView = null;
    private View mProgressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mProgressView = findViewById(R.id.progress_overlay);

        findViewById(R.id.sign_in_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.register_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.forgot_password_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    /**
     * Marks each failing field with an error message and starts the request only when neither
     * field fails.
     */
    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // The password is checked before the email, and each failure overwrites focusView, so when
        // both fields fail the email field gets focus. An empty password gets the required-field
        // message rather than the length message.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!AppUtil.isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!AppUtil.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // cancel is true only after some check has set focusView, so focusView is non-null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Fades the overlay in to 0.4 alpha over 200 ms; onPostExecute and onCancelled fade it
            // out again.
            AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
            mAuthTask = new UserLoginTask();
            // params[0] is the email and params[1] the password; doInBackground reads them in this
            // order.
            mAuthTask.execute(email, password);
        }
    }

    private void openWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    /**
     * Opens the OTP dialog for the user id stored by the last login; the heading is either the
     * first prompt or the retry prompt after a wrong code.
     */
    private void showOtpDialog(String heading) {
        OTPVerifierDialog.createOTPVerifierDialog(this, new OnOTPObserver(),
                ApplicantDetails.INSTANCE.getUserId(), heading);
    }

    public class UserLoginTask extends AsyncTask<String, Integer, AsyncTaskResult> {

        @Override
        protected AsyncTaskResult doInBackground(String... params) {
            // A JSONException from put is only printed, so the request still goes out with
            // whatever fields were set.
            JSONObject json = new JSONObject();
            try {
                json.put("action", "login");
                json.put("email", params[0]);
                json.put("password", params[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // ConnectionUtils reports failures as CommonException, which is wrapped into the
                // result rather than thrown, so onPostExecute handles errors and data on one path.
                HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(), ConnectionUtils.LOGIN_URL, "POST");
                ConnectionUtils.post(getBaseContext(), connection, json);
                return new AsyncTaskResult<>(ConnectionUtils.read(getBaseContext(), connection));
            } catch (CommonException e) {
                return new AsyncTaskResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            // Cleared first so a new login can start even when the handling below ends in an error
            // dialog.
            mAuthTask = null;
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
            if (result != null) {
                Exception error = result.getError();
                if (error != null) {
                    AppUtil.showErrorDialog(LoginActivity.this, error.getMessage());
                } else if (result.getResult() != null) {
                    // The response object becomes the session state that showOtpDialog and the OTP
                    // check read back from ApplicantDetails.INSTANCE.
                    ApplicantDetails.INSTANCE.fillApplicantDetails((JSONObject) result.getResult());
                    if (ApplicantDetails.INSTANCE.isOTPVerified()) {
                        openWelcome();
                    } else {
                        showOtpDialog(getString(R.string.enter_otp));
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
        }
    }

    /**
     * Callbacks from OTPVerifierDialog: startSending shows the overlay, and both onTaskDone and
     * onNetworkError hide it.
     */
    private final class OnOTPObserver implements OnNetworkObserver {
        @Override
        public void onTaskDone(Object obj) {
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
            // obj is cast to Boolean. True marks the applicant verified locally and opens the
            // welcome screen; false reopens the dialog with the enter_otp_correct heading.
            if ((Boolean) obj) {
                ApplicantDetails.INSTANCE.setOTPVerified(true);
                openWelcome();
            } else {
                showOtpDialog(getString(R.string.enter_otp_correct));
            }
        }

        @Override
        public void onNetworkError(String error) {
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
            AppUtil.showErrorDialog(LoginActivity.this, error);
        }

        @Override
        public void startSending() {
            AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
        }

        @Override
        public String getDisplayString(int id) {
            // Lets the dialog resolve string resources through this activity.
            return getString(id);
        }
    }
}
