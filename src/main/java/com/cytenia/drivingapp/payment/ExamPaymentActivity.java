/*
 * Lets the applicant pay for another exam. The pay button shows the overlay and asks
 * BillingService for a payment, whose answer comes back as a broadcast to paymentReceiver; the
 * receiver is registered only between onResume and onPause. A paid answer runs PaymentDoneTask,
 * which reports the payment to the backend and receives the new count of paid exams. That count
 * updates ApplicantDetails, and refresh redraws the text and the button. An unpaid answer hides
 * the overlay and shows an info dialog.
 */
package com.cytenia.drivingapp.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.Manifest;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.ui.CommonAppCompatActivity;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import billing.BillingService;

/**
 * Shows the paid and possible exams and pays for one more through the billing service; a paid
 * answer is recorded with the backend.
 */
public class ExamPaymentActivity extends CommonAppCompatActivity {

    private View mProgressView = null;
    private TextView paymentText = null;
    private Button payButton = null;

    /**
     * A missing EXTRA_PAID counts as not paid. On a paid answer the overlay stays up until
     * PaymentDoneTask finishes.
     */
    private final BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(BillingService.EXTRA_PAID, false)) {
                new PaymentDoneTask().execute();
            } else {
                AppUtil.animateView(mProgressView, View.GONE, 0, 200);
                AppUtil.showInfoDialog(ExamPaymentActivity.this, getString(R.string.payment_not_done));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up after super.onCreate, which sets the content view from getLayoutRes.
        mProgressView = findViewById(R.id.progress_overlay);
        paymentText = (TextView) findViewById(R.id.paymentText);
        payButton = (Button) findViewById(R.id.payButton);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
                // requestPayment gets the same permission string that onResume requires of
                // broadcast senders when it registers the receiver.
                BillingService.requestPayment(ExamPaymentActivity.this, Manifest.permission.PAYMENT_BROADCAST_PERMISSION);
            }
        });
        refresh();
    }

    /** Only the screen on top receives the billing answer, so one answer records one exam. */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(paymentReceiver, new IntentFilter(BillingService.ACTION_PAYMENT_RESULT),
                Manifest.permission.PAYMENT_BROADCAST_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        // Undoes the registration made in onResume, keeping the two calls paired.
        unregisterReceiver(paymentReceiver);
        super.onPause();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_exam_payment;
    }

    private void refresh() {
        ApplicantDetails details = ApplicantDetails.INSTANCE;
        // Example: with 1 paid and 3 possible exams, the exams_paid format receives 1 and then 3.
        // The button is hidden once canPay is false.
        paymentText.setText(String.format(getString(R.string.exams_paid), details.getNoOfPaidExams(), details.getNoOfPossibleExams()));
        payButton.setVisibility(details.canPay() ? View.VISIBLE : View.GONE);
    }

    public class PaymentDoneTask extends AsyncTask<Void, Integer, AsyncTaskResult> {

        @Override
        protected AsyncTaskResult doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            try {
                json.put("action", "PAYMENT_DONE");
                json.put("applicantId", ApplicantDetails.INSTANCE.getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(), ConnectionUtils.PAYMENT_URL, "POST");
                ConnectionUtils.post(getBaseContext(), connection, json);
                // The reply must carry PAID_EXAMS as an int; when it is absent, getInt throws a
                // JSONException that becomes a CommonException with the same message.
                return new AsyncTaskResult<>(ConnectionUtils.read(getBaseContext(), connection).getInt("PAID_EXAMS"));
            } catch (CommonException e) {
                return new AsyncTaskResult<>(e);
            } catch (JSONException e) {
                return new AsyncTaskResult<>(new CommonException(e.getMessage()));
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
            CommonException error = result.getError();
            if (error == null) {
                ApplicantDetails.INSTANCE.paymentDone((Integer) result.getResult());
                refresh();
                AppUtil.showInfoDialog(ExamPaymentActivity.this, getString(R.string.payment_done));
            } else if (error.getErrorCode() == CommonException.INVALID_APPLICATION_ID) {
                AppUtil.logout(ExamPaymentActivity.this);
            } else {
                AppUtil.showErrorDialog(ExamPaymentActivity.this, error.getMessage());
            }
        }
    }
}
