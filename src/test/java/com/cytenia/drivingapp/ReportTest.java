/*
 * Sits exams through the backend, then checks the reports screen by comparing its two charts as
 * text. sit opens a trial with a GET, reads its trial number, and posts one answer per question
 * through post; every post is Next except the last, which is Finish. chart joins the text of each
 * child of a chart container, one per line, so a whole chart, caption last, is compared as one
 * string. openReportsAndChooseTheFirstExam clicks the first pie slice and waits for the pager to
 * reach its trials page.
 */
package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytenia.drivingapp.ui.ReportActivity;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.Test;

public class ReportTest extends AppTest {

    /** Posts the parameters to the backend as the app does and returns its answer. */
    static JSONObject post(String url, JSONObject params) throws Exception {
        HttpURLConnection c = ConnectionUtils.getConnection(null, url, "POST");
        // put returns the same JSONObject, so the caller's params also gain applicantId 1,
        // whichever applicant is signed in.
        ConnectionUtils.post(null, c, params.put("applicantId", 1));
        return ConnectionUtils.read(null, c);
    }

    /** Sits one trial of the exam through the backend, answering its questions in order. */
    static void sit(int exam, int[] questions, int... answers) throws Exception {
        String start = ConnectionUtils.createGETUrl(ConnectionUtils.EXAM_URL,
                new JSONObject().put("action", "Start").put("applicantId", 1).put("EXAM_CODE", exam));
        // Each later post quotes this EXAM_NUMBER as ExamNumber to tie its answer to this trial.
        int trial = ConnectionUtils.read(null, ConnectionUtils.getConnection(null, start, "GET")).getInt("EXAM_NUMBER");
        for (int i = 0; i < questions.length; i++) {
            // answers[i] goes with questions[i], so answers needs at least questions.length
            // entries; for questions {1, 4, 7} the posts are Next, Next, Finish.
            post(ConnectionUtils.EXAM_URL, new JSONObject().put("action", i < questions.length - 1 ? "Next" : "Finish")
                    .put("EXAM_CODE", exam).put("ExamNumber", trial).put("questionId", questions[i])
                    .put("actAnsId", answers[i]));
        }
    }

    /** The chart's rows as the screen shows them, one a line. */
    static String chart(ReportActivity report, int id) {
        ViewGroup chart = (ViewGroup) report.findViewById(id);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < chart.getChildCount(); i++) {
            text.append(((TextView) chart.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    static ReportActivity openReportsAndChooseTheFirstExam() throws Exception {
        final ReportActivity report = open(ReportActivity.class);
        waitFor(() -> report.findViewById(R.id.pie_chart) != null);
        ((ViewGroup) report.findViewById(R.id.pie_chart)).getChildAt(0).performClick();
        // Clicking a slice turns the pager to page 1, so waiting for that ensures the bar chart
        // already shows the chosen exam.
        waitFor(() -> ((ViewPager) report.findViewById(R.id.pager)).getCurrentItem() == 1);
        return report;
    }

    @Test
    public void theReportsOfALearnerWithNoTrialsOpen() throws Exception {
        signIn();
        ReportActivity report = open(ReportActivity.class);
        waitFor(() -> report.findViewById(R.id.bar_chart) != null);
        // With no trials the bar chart has only its no-data line, without the caption.
        assertEquals("No exam passed yet\nPassed trials per exam\n", chart(report, R.id.pie_chart));
        assertEquals("No chart data available.\n", chart(report, R.id.bar_chart));
    }

    @Test
    public void thePieCountsPassedTrialsAndAnExamPagesToItsTrials() throws Exception {
        signIn();
        sit(1, new int[] {1, 4, 7}, 11, 41, 73);
        // This trial keeps only the first of the three answers that scored 100 above, so 1 right
        // of 3 gives 1 * 100 / 3 = 33, shown as 33.0.
        sit(1, new int[] {1, 4, 7}, 11, 42, 72);
        ReportActivity report = openReportsAndChooseTheFirstExam();
        assertEquals("Exam 1: 1 passed\nPassed trials per exam\n", chart(report, R.id.pie_chart));
        assertEquals("Trial 1: 100.0\nTrial 2: 33.0\nMarks% received in each trial\n", chart(report, R.id.bar_chart));
        // Back from the trials page returns the pager to page 0.
        report.onBackPressed();
        assertEquals(0, ((ViewPager) report.findViewById(R.id.pager)).getCurrentItem());
    }

    /** An exam never passed has no slice; choosing another than the first reported shows its own trials. */
    @Test
    public void choosingAnExamShowsThatExamsTrials() throws Exception {
        signIn();
        sit(1, new int[] {1, 4, 7}, 12, 42, 72);
        // Exam 1 is failed here, so the pie holds only exam 2, and its first slice opens exam 2's
        // single trial.
        sit(2, new int[] {2, 5, 8}, 22, 52, 81);
        ReportActivity report = openReportsAndChooseTheFirstExam();
        assertEquals("Exam 2: 1 passed\nPassed trials per exam\n", chart(report, R.id.pie_chart));
        assertEquals("Trial 1: 100.0\nMarks% received in each trial\n", chart(report, R.id.bar_chart));
        assertEquals("Exam 2: all trials", ((TextView) report.findViewById(R.id.exam_code_title)).getText().toString());
    }
}
