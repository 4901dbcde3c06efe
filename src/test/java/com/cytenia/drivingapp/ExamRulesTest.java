/*
 * Unit tests of Exam, Question and ApplicantDetails built from hand-made JSON, with no screen
 * flow. The timer tests advance Robolectric's main-looper clock instead of waiting in real time.
 * question and exam build fixtures. states encodes each exam's pay state as one letter, so a whole
 * exam list compares as one string.
 */
package com.cytenia.drivingapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cytenia.drivingapp.bean.Exam;
import com.cytenia.drivingapp.bean.Question;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamRulesTest {

    /** Question n with answers n1..n3, n2 the right one, as ExamCont Start sends it. */
    private static Question question(int n, String flags) throws Exception {
        // The JSON is lenient org.json text with unquoted keys and single-quoted strings. flags is
        // spliced in raw, so it must be empty or start with a comma. Example: question(4, "")
        // gives ID 4, BODY 'Q4' and answers 41, 42 and 43, with 42 the right one.
        Question q = new Question(new JSONObject("{ID:" + n + ",BODY:'Q" + n + "'" + flags + "}"));
        for (int a = 1; a <= 3; a++) {
            q.addAnswer(new JSONObject("{ID:" + (n * 10 + a) + ",BODY:'A',IS_RIGHT:" + (a == 2) + "}"));
        }
        return q;
    }

    private static Exam exam(int... ids) throws Exception {
        Exam exam = new Exam(1, true);
        // The order comes from setQuestions, and the questions are then added in reverse.
        // questionsComeInTheExamsOrder therefore proves that serving follows this order, not the
        // order of insertion.
        exam.setQuestions(new JSONArray(ids));
        for (int i = ids.length - 1; i >= 0; i--) {
            exam.addQuestion(question(ids[i], ""));
        }
        return exam;
    }

    private static String states(ApplicantDetails d) {
        StringBuilder s = new StringBuilder();
        for (Exam e : d.getExams()) {
            // P means paid, A means attendable but unpaid, and - means neither. A paid exam shows
            // P even if it can also be attended.
            s.append(e.isPaid() ? 'P' : e.isCanAttend() ? 'A' : '-');
        }
        return s.toString();
    }

    @Test
    public void questionsComeInTheExamsOrder() throws Exception {
        Exam exam = exam(1, 4, 7);
        for (int id : new int[] {1, 4, 7}) {
            assertTrue(exam.hasNext());
            assertEquals(id, exam.getNextQuestion().getQuestionId());
        }
        assertEquals(0, exam.getRemainingQuestions());
        assertFalse(exam.hasNext());
    }

    @Test
    public void examIsOverWhenTheTimeRunsOutOrNoQuestionIsLeft() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Exam timed = exam(1, 4), last = exam(1);
        // A value of 1 means one minute: after 59 s of looper time the exam has 1 s left, and the
        // next second ends it.
        timed.setTimeForTest(1);
        last.setTimeForTest(1);
        timed.startTimer(activity);
        last.startTimer(activity);
        // idle runs only tasks that are due now, so no time passes and neither exam has ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(timed.isExamOver());
        assertFalse(last.isExamOver());
        last.getNextQuestion();
        // last has a single question, and taking it leaves none, which ends that exam before its
        // time runs out.
        assertTrue(last.isExamOver());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, timed.getRemainigSeconds());
        assertFalse(timed.isExamOver());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(timed.isExamOver());
    }

    @Test
    public void aRestartedExamCountsOnItsNewTimerAlone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Exam exam = exam(1, 4);
        exam.setTimeForTest(1);
        exam.startTimer(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The old one-minute timer ran 500 ms before reset. The new two-minute timer then runs
        // 59.7 s, leaving 60.3 s, which is 1 minute. Adding the old 0.5 s would leave 59.8 s,
        // under a minute.
        exam.reset();
        exam.setQuestions(new JSONArray(new int[] {1, 4}));
        exam.setTimeForTest(2);
        exam.startTimer(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59700));
        assertEquals(1, exam.getRemainingMinutes());
        assertFalse(exam.isExamOver());
    }

    @Test
    public void examsFollowTheSignInAndThePayments() throws Exception {
        ApplicantDetails d = new ApplicantDetails();
        d.fillApplicantDetails(new JSONObject("{applicantId:1,user_name:'S',isOTPVerified:true,"
                + "license_type:'Car',MAX_EXAMS:4,LANG_ID:1,PAID_EXAMS:1}"));
        // The sign-in data has PAID_EXAMS 1 and MAX_EXAMS 4, so the first exam is paid and the
        // next is attendable: "PA--". paymentDone(2) marks exam 2 paid, but no new A appears until
        // clearExams and createExams rebuild the list.
        d.createExams();
        assertEquals("PA--", states(d));
        assertTrue(d.canPay());
        d.paymentDone(2);
        assertEquals("PP--", states(d));
        d.clearExams();
        d.createExams();
        assertEquals("PPA-", states(d));
        d.paymentDone(4);
        assertEquals("PPPP", states(d));
        assertFalse(d.canPay());
    }

    @Test
    public void questionKnowsItsSelectedAndRightAnswer() throws Exception {
        Question q = question(4, ",HAS_IMG:true");
        assertTrue(q.hasImage());
        assertFalse(q.hasAudio());
        // Answer ids are n*10+a, so question 4's right answer (a=2) is 42. getAnswer(2) selects
        // 43, so getAnswer indexes from zero.
        assertEquals(42, q.getRightAnswerId());
        assertFalse(q.hasSelectedAnswer());
        assertEquals(0, q.getSelectedAnswerId());
        q.getAnswer(2).setSelected(true);
        assertTrue(q.hasSelectedAnswer());
        assertEquals(43, q.getSelectedAnswerId());
    }
}
