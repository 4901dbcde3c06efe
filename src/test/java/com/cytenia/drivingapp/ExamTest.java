/*
 * End-to-end Robolectric tests of sitting exam 1, run against the applicant and questions that the
 * AppTest base sets up; the expected texts come from that data. The helpers chain screens in
 * order: startExam1 opens the exam list and the first question, next answers and waits for the
 * question counter to change, sitFailed answers right, right, then wrong, and finish presses
 * Finish and waits for the results button. The tests cover the question screen, the list's pay
 * states, saving and grading, the result rows and the back dialog.
 */
package com.cytenia.drivingapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenia.drivingapp.payment.ExamPaymentActivity;
import com.cytenia.drivingapp.ui.*;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ExamTest extends AppTest {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(Activity a, int list, int i) {
        ListView l = a.findViewById(list);
        // Builds a fresh row from the adapter instead of reading the list's children, so the row
        // is available even if the list has not laid it out.
        return l.getAdapter().getView(i, null, l);
    }

    /** Signs in, opens the exams and sits exam 1: its first question's screen. */
    private static QuestionDetailActivity startExam1() throws Exception {
        signIn();
        ExamActivity exams = open(ExamActivity.class);
        ((ListView) exams.findViewById(R.id.examList)).performItemClick(null, 0, 0);
        return open(QuestionDetailActivity.class, nextStarted(exams));
    }

    private static void choose(Activity q, int answer) {
        ((ListView) q.findViewById(R.id.ansList)).performItemClick(null, answer, answer);
    }

    /** Chooses the answer, presses Next and waits for the next question. */
    private static void next(Activity q, int answer) throws Exception {
        // The counter text is read before answering. Waiting until it differs is how the test
        // knows the next question is on screen.
        String left = text(q.getWindow().getDecorView(), R.id.NumText);
        choose(q, answer);
        click(q, R.id.nextButton);
        waitFor(() -> !left.equals(text(q.getWindow().getDecorView(), R.id.NumText)));
    }

    /** Sits exam 1 with right, right, wrong (2 of 3: failed) up to its Finish. */
    private static QuestionDetailActivity sitFailed() throws Exception {
        QuestionDetailActivity q = startExam1();
        next(q, 0);
        next(q, 0);
        choose(q, 0);
        return q;
    }

    /** Presses Finish and waits for the results. */
    private static FinishActivity finish(QuestionDetailActivity q) throws Exception {
        click(q, R.id.nextButton);
        FinishActivity finish = open(FinishActivity.class, nextStarted(q));
        // The results button turning enabled signals that the graded answers have arrived.
        waitFor(() -> finish.findViewById(R.id.resultsButton).isEnabled());
        return finish;
    }

    @Test
    public void thePaidExamOpensItsFirstQuestionWithTimerAndImage() throws Exception {
        View q = startExam1().getWindow().getDecorView();
        assertEquals("What does this sign mean?", text(q, R.id.questionTitle));
        assertEquals(3, ((ListView) q.findViewById(R.id.ansList)).getAdapter().getCount());
        assertEquals(View.VISIBLE, q.findViewById(R.id.questionSign).getVisibility());
        // "Questions left: 2" while showing the first of three questions means the counter does
        // not include the question on screen.
        assertEquals("Questions left: 2", text(q, R.id.NumText));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of the exam timer the text reads 19:5x. The regex accepts any final
        // seconds digit.
        assertTrue(text(q, R.id.timerText).matches("Time left: 19:5\\d"));
    }

    @Test
    public void onlyThePaidExamIsSatAndTheFirstUnpaidLeadsToPayment() throws Exception {
        signIn();
        open(ExamActivity.class);
        ExamActivity exams = open(ExamActivity.class); // opened again, it lists each exam once
        assertEquals("Exam 1: open", text(row(exams, R.id.examList, 0), android.R.id.text1));
        assertEquals("Exam 2: pay to open", text(row(exams, R.id.examList, 1), android.R.id.text1));
        assertEquals("Exam 3: closed", text(row(exams, R.id.examList, 2), android.R.id.text1));
        ListView list = exams.findViewById(R.id.examList);
        // Six rows match the six possible exams in the sign-in data.
        assertEquals(6, list.getAdapter().getCount());
        // Exam 3 (closed) is clicked first, then exam 2 (first unpaid). Only the second click may
        // start a payment screen, so the one started activity must be ExamPaymentActivity.
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 1, 1);
        assertEquals(ExamPaymentActivity.class.getName(), nextStarted(exams).getComponent().getClassName());
        // The sleep and idle give any late start from either click time to appear; none may
        // follow.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(exams).getNextStartedActivity());
    }

    @Test
    public void answersAreSavedUntilFinishAndTheBackendGradesThem() throws Exception {
        QuestionDetailActivity q = startExam1();
        // Pressing Next with no answer chosen shows the select-an-answer dialog and stays on the
        // question.
        click(q, R.id.nextButton);
        assertEquals(q.getString(R.string.question_error_select), dialogMessage());
        dialog().dismiss();
        next(q, 0);
        // question 4 has audio: touching the question plays it from the backend
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConnectionUtils.QUESTION_URL
                + "?action=audio&id=4&IS_JSP=false"), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        // A touch-down on the question layout starts playing the audio source registered above.
        // The create listener captures the player's shadow so its state can be checked.
        q.findViewById(R.id.questionLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        next(q, 0);
        // On the last question the Next button reads Finish.
        assertEquals("Finish", text(q.getWindow().getDecorView(), R.id.nextButton));
        choose(q, 2);
        click(q, R.id.nextButton);
        assertEquals(FinishActivity.class.getName(), nextStarted(q).getComponent().getClassName());
        // With answer 2 on the last question, exam 1 is graded as passed.
        assertTrue(ApplicantDetails.INSTANCE.getCurrentExam().isPassed());
    }

    @Test
    public void anAnswerThatCannotBeSavedSaysSo() throws Exception {
        QuestionDetailActivity q = startExam1();
        // With no active network the answer cannot be sent, so the network error dialog shows
        // instead of the next question.
        shadowOf(q.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        choose(q, 0);
        click(q, R.id.nextButton);
        assertEquals(q.getString(R.string.error_nw_not_available), dialogMessage());
    }

    @Test
    public void finishSaysFailedAndFetchesTheGradedAnswersOnce() throws Exception {
        QuestionDetailActivity q = sitFailed();
        FinishActivity finish = finish(q);
        assertEquals(finish.getString(R.string.exam_failed), text(finish.getWindow().getDecorView(), R.id.finishText));
        assertEquals(3, ApplicantDetails.INSTANCE.getCurrentExam().getResults().size());
        click(finish, R.id.resultsButton);
        assertEquals(ResultActivity.class.getName(), nextStarted(finish).getComponent().getClassName());
        // Finishing again from the same question must leave 3 results, not 6, so the graded
        // answers are fetched and stored once.
        finish(q); // back on the last question, Finish again
        assertEquals(3, ApplicantDetails.INSTANCE.getCurrentExam().getResults().size());
    }

    @Test
    public void resultsShowRightAndOwnAnswerWithTickOrCross() throws Exception {
        FinishActivity finish = finish(sitFailed());
        click(finish, R.id.resultsButton);
        ResultActivity results = open(ResultActivity.class, nextStarted(finish));
        // Rows 0 and 2 are the first (right) and third (wrong) answers given in sitFailed.
        View right = row(results, R.id.resultListView, 0), wrong = row(results, R.id.resultListView, 2);
        assertEquals("Dangerous bend ahead", text(right, R.id.rightAnsView));
        assertEquals("Dangerous bend ahead", text(right, R.id.myAnsView));
        assertEquals("Hospital nearby", text(wrong, R.id.rightAnsView));
        assertEquals("No stopping", text(wrong, R.id.myAnsView));
        // Each tick image is identified by the resource its drawable was created from: right1 for
        // a right answer, wrong1 for a wrong one.
        assertEquals(R.drawable.right1, shadowOf(((ImageView) right.findViewById(R.id.tickImg)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.wrong1, shadowOf(((ImageView) wrong.findViewById(R.id.tickImg)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.signImg).getVisibility());
    }

    @Test
    public void backOnAQuestionAsksBeforeLeaving() throws Exception {
        QuestionDetailActivity q = startExam1();
        q.onBackPressed();
        assertEquals(q.getString(R.string.exam_error_restart), dialogMessage());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(q).getNextStartedActivity());
        q.onBackPressed();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ExamActivity.class.getName(), nextStarted(q).getComponent().getClassName());
    }
}
