/*
 * Shows a one-field dialog with a heading supplied by the caller. On confirm, it sends the
 * applicant id and the entered code to the server on a background task. The server's is_valid flag
 * is passed to the listener's onTaskDone, and any failure goes to onNetworkError after
 * startSending. The listener and the running task live in static fields shared by every dialog
 * created here.
 */
package com.cytenia.drivingapp.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;
import com.cytenia.drivingapp.utils.OnNetworkObserver;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPVerifierDialog{
    private static OnNetworkObserver otpListener;
    private static AsyncTask<String, Integer, AsyncTaskResult> mVerifyTask;

    public static void createOTPVerifierDialog(final Activity activity, OnNetworkObserver listener,final int applicantId,
                                              String heading) {
        otpListener = listener;

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View confirmView = inflater.inflate(R.layout.single_text_dialog_layout, null);

        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
        dialogBuilder.setView(confirmView);
        // The dialog is a local variable, so each dialog's buttons close that dialog and not one
        // created later.
        final android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        TextView headerView = (TextView)confirmView.findViewById(R.id.alert_header);
        headerView.setText(heading);

        final AutoCompleteTextView passCodeView = (AutoCompleteTextView)confirmView.findViewById(R.id.pass_code);
        Button confirmButton = (Button)confirmView.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed so surrounding spaces are not sent to the server.
                String passCode = passCodeView.getText().toString().trim();
                alertDialog.dismiss();
                otpListener.startSending();
                mVerifyTask = new VerifyOTPTask(activity);
                // The order matters: the id is params[0] and the code is params[1] in
                // doInBackground.
                mVerifyTask.execute(String.valueOf(applicantId), passCode);
            }
        });

        Button cancelButton = (Button)confirmView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }


    private static class VerifyOTPTask extends AsyncTask<String, Integer, AsyncTaskResult> {
        private Context context;

        public VerifyOTPTask(Activity activity) {
            this.context = activity;
        }

        @Override
        protected AsyncTaskResult doInBackground(String... params) {
            JSONObject json = new JSONObject();
            try {
                json.put("action", "verifyotp");
                // The id arrives as a String because it was converted with String.valueOf before
                // execute.
                json.put("id", params[0]);
                json.put("otp", params[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This stays false when read returns null, so an empty response counts as an invalid
            // code rather than an error.
            boolean isValid = false;
            try {
                HttpURLConnection connection = ConnectionUtils.getConnection(context, ConnectionUtils.REGISTER_URL, "POST");
                ConnectionUtils.post(context, connection, json);
                JSONObject result = ConnectionUtils.read(context, connection);
                if(result != null) {
                    // A missing or non-boolean is_valid throws JSONException, which is reported as
                    // an error below.
                    isValid = result.getBoolean("is_valid");
                }
            } catch (CommonException e) {
                e.printStackTrace();
                return new AsyncTaskResult<>(e);
            } catch (JSONException e) {
                e.printStackTrace();
                // The JSONException goes into the result as is; onPostExecute only reads its
                // message.
                return new AsyncTaskResult<>(e);
            }
            return new AsyncTaskResult<>(isValid);
        }


        protected void onPostExecute(AsyncTaskResult result) {
            mVerifyTask = null;
            if (result != null) {
                Exception error = result.getError();
                if (error != null) {
                    otpListener.onNetworkError(error.getMessage());
                } else {
                    // On success the result holds the Boolean built from isValid in
                    // doInBackground.
                    Boolean isValid = (Boolean)result.getResult();
                    otpListener.onTaskDone(isValid);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mVerifyTask = null;
        }
    }
}
