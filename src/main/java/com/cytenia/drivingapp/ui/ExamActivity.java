/*
 * Lists the applicant's exams from ApplicantDetails and reacts to a tap according to the exam's
 * state. A paid exam starts StartExamTask, an attendable unpaid exam opens ExamPaymentActivity
 * while canPay holds, and any other exam does nothing. StartExamTask fetches the exam's questions,
 * time and number off the main thread and loads the first question's image if it has one. It then
 * stores the exam as current, starts its timer and opens QuestionDetailActivity with that
 * question. onResume rebuilds the exam list and notifies the adapter.
 */
package com.cytenia.drivingapp.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.bean.Exam;
import com.cytenia.drivingapp.bean.Question;
import com.cytenia.drivingapp.payment.ExamPaymentActivity;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The applicant's exams with their state. A paid exam is sat; the first unpaid one leads to the
 * payment while more exams can be paid; the rest stay closed.
 */
public class ExamActivity extends CommonAppCompatActivity {

    private View mProgressView = null;
    /**
     * Non-null while an exam is being started; taps on paid exams are ignored until onPostExecute
     * clears it.
     */
    private AsyncTask<Exam, Integer, AsyncTaskResult> mStartTask = null;
    private ListView examListView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressView = findViewById(R.id.progress_overlay);

        examListView = (ListView) findViewById(R.id.examList);
        examListView.setAdapter(new ExamListAdapter());
        examListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped list position is used as the index into ApplicantDetails' exam list,
                // so the rows must follow that list's order.
                Exam exam = ApplicantDetails.INSTANCE.getExam(position);
                if (exam.isPaid()) {
                    if (mStartTask == null) {
                        mStartTask = new StartExamTask();
                        mStartTask.execute(exam);
                    }
                } else if (exam.isCanAttend() && ApplicantDetails.INSTANCE.canPay()) {
                    startActivity(new Intent(ExamActivity.this, ExamPaymentActivity.class));
                }
            }
        });
    }

    /** Builds the rows afresh each time the screen shows, so a payment made meanwhile shows. */
    @Override
    protected void onResume() {
        super.onResume();
        // The list is refilled before notifyDataSetChanged so the redrawn rows read the new exam
        // states.
        ApplicantDetails.INSTANCE.clearExams();
        ApplicantDetails.INSTANCE.createExams();
        ((ExamListAdapter) examListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_exam;
    }

    private final class ExamListAdapter extends ArrayAdapter<Exam> {

        public ExamListAdapter() {
            super(ExamActivity.this, android.R.layout.simple_list_item_1, ApplicantDetails.INSTANCE.getExams());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) super.getView(position, convertView, parent);
            Exam exam = getItem(position);
            // Paid gives exam_open; otherwise attendable gives exam_to_pay; anything else gives
            // exam_closed. For example, an unpaid exam that cannot be attended shows as closed.
            int state = exam.isPaid() ? R.string.exam_open : exam.isCanAttend() ? R.string.exam_to_pay : R.string.exam_closed;
            row.setText(String.format(getString(R.string.exam_item), exam.getExamCode(), getString(state)));
            return row;
        }
    }

    public class StartExamTask extends AsyncTask<Exam, Integer, AsyncTaskResult> {

        private Exam exam = null;

        @Override
        protected void onPreExecute() {
            AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
        }

        @Override
        protected AsyncTaskResult doInBackground(Exam... params) {
            exam = params[0];
            // Reset before this response's question ids and questions are added to the exam.
            exam.reset();
            JSONObject json = new JSONObject();
            try {
                json.put("action", "Start");
                json.put("applicantId", ApplicantDetails.INSTANCE.getUserId());
                json.put("EXAM_CODE", exam.getExamCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(),
                        ConnectionUtils.createGETUrl(ConnectionUtils.EXAM_URL, json), "GET");
                JSONObject result = ConnectionUtils.read(getBaseContext(), connection);
                // QUESTION_IDS and QUESTIONS are read separately; each question gets its ANSWERS
                // array added before it joins the exam.
                exam.setQuestions(result.getJSONArray("QUESTION_IDS"));
                JSONArray questions = result.getJSONArray("QUESTIONS");
                for (int i = 0; i < questions.length(); i++) {
                    JSONObject questionJson = questions.getJSONObject(i);
                    Question question = new Question(questionJson);
                    JSONArray answers = questionJson.getJSONArray("ANSWERS");
                    for (int j = 0; j < answers.length(); j++) {
                        question.addAnswer(answers.getJSONObject(j));
                    }
                    exam.addQuestion(question);
                }
                exam.setTimeForTest(result.getInt("TIME"));
                exam.setExamNumber(result.getInt("EXAM_NUMBER"));

                // Only the first question's image is fetched here, still on the background thread,
                // so it is in hand before the next screen opens.
                Question first = exam.getNextQuestion();
                if (first.hasImage()) {
                    JSONObject imageJson = new JSONObject();
                    imageJson.put("action", "image");
                    imageJson.put("id", first.getQuestionId());
                    String url = ConnectionUtils.createGETUrl(ConnectionUtils.QUESTION_URL, imageJson);
                    first.setImagePart(ConnectionUtils.readFilePart(ConnectionUtils.getConnection(getBaseContext(), url, "GET")));
                }
                return new AsyncTaskResult<>(first);
            } catch (CommonException e) {
                return new AsyncTaskResult<>(e);
            } catch (JSONException e) {
                return new AsyncTaskResult<>(new CommonException(e.getMessage()));
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            mStartTask = null;
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
            CommonException error = result.getError();
            if (error != null) {
                if (error.getErrorCode() == CommonException.INVALID_APPLICATION_ID) {
                    AppUtil.logout(ExamActivity.this);
                } else {
                    AppUtil.showErrorDialog(ExamActivity.this, error.getMessage());
                }
            } else {
                // The exam becomes current and its timer starts only after a complete load;
                // FinishActivity later reads this exam through getCurrentExam.
                ApplicantDetails.INSTANCE.setCurrentExam(exam);
                exam.startTimer(ExamActivity.this);
                Intent questionIntent = new Intent(ExamActivity.this, QuestionDetailActivity.class);
                // The first question travels to the next screen as an extra, which putExtra
                // accepts only for a Serializable or Parcelable type.
                questionIntent.putExtra("QUESTION", (Question) result.getResult());
                startActivity(questionIntent);
            }
        }
    }
}
