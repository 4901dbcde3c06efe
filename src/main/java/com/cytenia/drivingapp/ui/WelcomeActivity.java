/*
 * Shows the applicant's name and license type from ApplicantDetails, then opens ViewAllActivity
 * with a fade transition after a one-second countdown.
 */
package com.cytenia.drivingapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.R;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        TextView nameText = (TextView) findViewById(R.id.nameText);
        nameText.setText(ApplicantDetails.INSTANCE.getUserName());

        TextView licenseText = (TextView) findViewById(R.id.license_type);
        // The license_type string is used as a format pattern that receives the license type.
        licenseText.setText(String.format(getString(R.string.license_type), ApplicantDetails.INSTANCE.getLicenseType()));
        startTimer();
    }

    private void startTimer() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The total time and the interval are both 1000 ms, so only onFinish does any
                // work.
                new CountDownTimer(1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        Intent dashIntent = new Intent(WelcomeActivity.this, ViewAllActivity.class);
                        // This activity is not finished here, so it stays beneath ViewAllActivity
                        // in the back stack.
                        startActivity(dashIntent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }.start();
            }
        });
    }
}
