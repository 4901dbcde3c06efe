/*
 * Shows a dialog with password and confirmation fields, validates them, then posts the new
 * password for the current applicant on a background task. The outcome goes to an
 * OnNetworkObserver in the order startSending, then either onNetworkError or onTaskDone. The
 * listener, the open dialog and the running task are kept in static fields. A later call to
 * createChangePasswordDialog therefore replaces the listener that a task still running will
 * notify. While mTask is non-null, save clicks are ignored until onPostExecute clears it.
 */
package com.cytenia.drivingapp.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;
import com.cytenia.drivingapp.utils.OnNetworkObserver;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordDialog {
    /**
     * Holds the observer from the most recent createChangePasswordDialog call.
     */
    private static OnNetworkObserver changeListener;
    /**
     * Non-null while a change request is in flight.
     */
    private static AsyncTask<String, Integer, AsyncTaskResult> mTask;

    /**
     * The save and cancel handlers act on this field, so they affect whichever dialog was shown
     * last.
     */
    private static AlertDialog alertDialog = null;

    public static void createChangePasswordDialog(final Activity activity, OnNetworkObserver listener) {
        changeListener = listener;

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View confirmView = inflater.inflate(R.layout.change_password_layout, null);

        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
        dialogBuilder.setView(confirmView);
        alertDialog = dialogBuilder.create();
        alertDialog.show();

        Button saveButton = (Button) confirmView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChange(confirmView, activity);
            }
        });

        Button cancelButton = (Button) confirmView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private static void attemptChange(View confirmView, Activity activity) {
        // While a task is running, a click does nothing and no error is shown.
        if (mTask == null) {

            // Reset errors.
            AutoCompleteTextView passCodeText = (AutoCompleteTextView) confirmView.findViewById(R.id.pass_text);
            passCodeText.setError(null);

            AutoCompleteTextView confirmText = (AutoCompleteTextView) confirmView.findViewById(R.id.confirm_text);
            confirmText.setError(null);
            // Store values at the time of the change attempt.
            String password = passCodeText.getText().toString();
            String confirmPassword = confirmText.getText().toString();

            boolean cancel = false;
            // Every branch that sets cancel also sets focusView, so this default only matters when
            // there is no error.
            View focusView = passCodeText;


            // The checks run in order and stop at the first failure, so only one field shows an
            // error at a time. For example, a valid password with an empty confirmation marks only
            // the confirmation field.
            if (TextUtils.isEmpty(password)) {
                passCodeText.setError(changeListener.getDisplayString(R.string.error_field_required));
                focusView = passCodeText;
                cancel = true;
            } else if (!AppUtil.isPasswordValid(password)) {
                passCodeText.setError(changeListener.getDisplayString(R.string.error_invalid_password));
                focusView = passCodeText;
                cancel = true;
            } else if (TextUtils.isEmpty(confirmPassword)) {
                confirmText.setError(changeListener.getDisplayString(R.string.error_field_required));
                focusView = confirmText;
                cancel = true;
            } else if (!password.equals(confirmPassword)) {
                confirmText.setError(changeListener.getDisplayString(R.string.error_password_same));
                focusView = confirmText;
                cancel = true;
            }


            if (cancel) {
                // There was an error; don't attempt the change and focus the
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Notify the listener and kick off a background task to change the password.
                changeListener.startSending();
                // The dialog closes before the request is sent, so later failures are reported
                // through the listener, not the dialog.
                alertDialog.dismiss();
                mTask = new ChangePasswordTask(activity);
                // The password is the only parameter and is read back as params[0].
                mTask.execute(new String[]{password});
            }
        }

    }

    public static class ChangePasswordTask extends AsyncTask<String, Integer, AsyncTaskResult> {
        private Context context;

        /**
         * The activity is kept as the Context passed to the connection helpers.
         */
        public ChangePasswordTask(Activity activity) {
            this.context = activity;
        }

        @Override
        protected AsyncTaskResult doInBackground(String... params) {
            JSONObject json = new JSONObject();
            try {
                json.put("action", "CHANGE_PASSWORD");
                // The user id is read from ApplicantDetails when the task runs, not when the
                // dialog opens.
                json.put("id", ApplicantDetails.INSTANCE.getUserId());
                json.put("password", params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // The request is posted to REGISTER_URL; its action field selects the operation.
                HttpURLConnection connection = ConnectionUtils.getConnection(context, ConnectionUtils.REGISTER_URL, "POST");
                ConnectionUtils.post(context, connection, json);
                // The response body is read but ignored; only a CommonException from these calls
                // counts as a failure.
                ConnectionUtils.read(context, connection);
            } catch (CommonException e) {
                return new AsyncTaskResult<>(e);
            }
            return new AsyncTaskResult<>(true);
        }

        protected void onPostExecute(AsyncTaskResult result) {
            // mTask is cleared before the listener is called, so the listener can start a new
            // attempt.
            mTask = null;
            if (result != null) {
                Exception error = result.getError();
                if (error != null) {
                    changeListener.onNetworkError(error.getMessage());
                } else {
                    // Success carries no value, so onTaskDone receives null.
                    changeListener.onTaskDone(null);
                }
            }
        }
    }
}
