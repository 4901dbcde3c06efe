/*
 * Shows pass or fail for the current exam from ApplicantDetails and, in the background, fetches
 * that exam's graded answers into its results list. The results button stays disabled until the
 * fetch succeeds, so ResultActivity opens only once the results are in place. An invalid applicant
 * id logs the user out, and any other error shows a dialog.
 */
package com.cytenia.drivingapp.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.bean.Exam;
import com.cytenia.drivingapp.bean.ExamResult;
import com.cytenia.drivingapp.bean.Question;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Says whether the current exam was passed and fetches its graded answers for ResultActivity.
 */
public class FinishActivity extends AppCompatActivity {

    private View mProgressView = null;
    private Button resultsButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);
        mProgressView = findViewById(R.id.progress_overlay);
        Exam exam = ApplicantDetails.INSTANCE.getCurrentExam();

        TextView finishText = (TextView) findViewById(R.id.finishText);
        // Pass or fail comes from the exam held locally, so it is shown before the server results
        // arrive.
        finishText.setText(exam.isPassed() ? R.string.exam_passed : R.string.exam_failed);

        resultsButton = (Button) findViewById(R.id.resultsButton);
        // Disabled here and enabled only by onPostExecute on success.
        resultsButton.setEnabled(false);
        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FinishActivity.this, ResultActivity.class));
            }
        });
        // Runs once each time this screen is created.
        new GetResultsTask().execute(exam);
    }

    public class GetResultsTask extends AsyncTask<Exam, Integer, AsyncTaskResult> {

        @Override
        protected void onPreExecute() {
            AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
        }

        @Override
        protected AsyncTaskResult doInBackground(Exam... params) {
            Exam exam = params[0];
            JSONObject json = new JSONObject();
            try {
                json.put("action", "GET_RESULTS");
                json.put("applicantId", ApplicantDetails.INSTANCE.getUserId());
                json.put("EXAM_CODE", exam.getExamCode());
                // ExamNumber is the value that StartExamTask stored from the EXAM_NUMBER field of
                // its reply.
                json.put("ExamNumber", exam.getExamNumber());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(),
                        ConnectionUtils.createGETUrl(ConnectionUtils.RESULTS_URL, json), "GET");
                JSONArray results = ConnectionUtils.read(getBaseContext(), connection).getJSONArray("RESULTS");
                // Old results are cleared first, so a repeated fetch replaces the list rather than
                // appending to it.
                exam.getResults().clear();
                for (int i = 0; i < results.length(); i++) {
                    ExamResult examResult = new ExamResult(results.getJSONObject(i));
                    // Each result reuses the image already loaded for its question; when
                    // getQuestion returns null, the result gets no image.
                    Question question = exam.getQuestion(examResult.getQuestionId());
                    if (question != null) {
                        examResult.setImagePart(question.getImagePart());
                    }
                    exam.addResult(examResult);
                }
            } catch (CommonException e) {
                return new AsyncTaskResult<>(e);
            } catch (JSONException e) {
                return new AsyncTaskResult<>(new CommonException(e.getMessage()));
            }
            // Reached only when no exception occurred; the value true serves only as a success
            // marker.
            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
            CommonException error = result.getError();
            if (error == null) {
                resultsButton.setEnabled(true);
            } else if (error.getErrorCode() == CommonException.INVALID_APPLICATION_ID) {
                AppUtil.logout(FinishActivity.this);
            } else {
                AppUtil.showErrorDialog(FinishActivity.this, error.getMessage());
            }
        }
    }
}
