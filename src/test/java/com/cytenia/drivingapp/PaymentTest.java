/*
 * Tests paying for exams through BillingService.provider, a static that tests swap. The default
 * provider gives "not made", billingAnswersPaid installs one whose charge returns true, and the
 * @After method restores the default so each test starts unpaid. pay clicks the pay button and
 * returns the dialog's text, and paid reads the paid-exams counter. The tests check that counter,
 * the exam list, a payment with two pay screens open, and the pay button's removal.
 */
package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import billing.BillingService;

import com.cytenia.drivingapp.payment.ExamPaymentActivity;
import com.cytenia.drivingapp.ui.ExamActivity;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PaymentTest extends AppTest {

    @After
    public void unpaid() {
        // The provider is static and outlives each test, so it is reset here so that no test
        // inherits a paying provider.
        BillingService.provider = new BillingService();
    }

    /**
     * Only charge is overridden, so the rest of the payment flow runs as with the default
     * provider.
     */
    static void billingAnswersPaid() {
        BillingService.provider = new BillingService() {
            @Override
            protected boolean charge() { return true; }
        };
    }

    /** Clicks pay and returns the message the screen gives, closing it. */
    static String pay(ExamPaymentActivity pay) throws Exception {
        click(pay, R.id.payButton);
        String message = dialogMessage();
        dialog().dismiss();
        return message;
    }

    static String paid(ExamPaymentActivity pay) {
        return ((TextView) pay.findViewById(R.id.paymentText)).getText().toString();
    }

    @Test
    public void anUnpaidAnswerChangesNothingAndAPaidOneOpensTheNextExam() throws Exception {
        signIn();
        ExamPaymentActivity pay = open(ExamPaymentActivity.class);
        // The sign-in data starts with 1 of 6 exams paid.
        assertEquals("Paid exams: 1 of 6", paid(pay));
        assertEquals("The payment was not made.", pay(pay));
        assertEquals("Paid exams: 1 of 6", paid(pay));
        billingAnswersPaid();
        assertEquals("The payment was made.", pay(pay));
        assertEquals("Paid exams: 2 of 6", paid(pay));
        ListView exams = (ListView) open(ExamActivity.class).findViewById(R.id.examList);
        assertEquals("Exam 2: open", ((TextView) exams.getChildAt(1)).getText().toString());
    }

    /** Drawer: pay, then exams: "pay to open" opens a second pay screen; back, the exams show the payment. */
    @Test
    public void onePaidAnswerWithTwoPayScreensOpenPaysForOneExam() throws Exception {
        signIn();
        // A first pay screen is created and left stopped in the background, so two pay screens
        // exist once the exam list opens the second.
        Robolectric.buildActivity(ExamPaymentActivity.class).setup().pause().stop();
        ActivityController<ExamActivity> exams = Robolectric.buildActivity(ExamActivity.class).setup();
        ((ListView) exams.get().findViewById(R.id.examList)).performItemClick(null, 1, 1);
        exams.pause().stop();
        ExamPaymentActivity pay = open(ExamPaymentActivity.class, nextStarted(exams.get()));
        billingAnswersPaid();
        assertEquals("The payment was made.", pay(pay));
        // Restarting and resuming brings the exam list back to the front, and idle lets it refresh
        // its rows.
        exams.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = exams.get().findViewById(R.id.examList);
        assertEquals("Exam 2: open", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Exam 3: pay to open", ((TextView) list.getChildAt(2)).getText().toString());
        // Signing in again reloads the count from the backend. A count of 2 means the one payment
        // counted once although two pay screens were open.
        signIn();
        assertEquals(2, ApplicantDetails.INSTANCE.getNoOfPaidExams());
    }

    @Test
    public void payingForTheLastExamRemovesThePayAction() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Four PAYMENT_DONE posts raise the paid count from 1 to 5 before sign-in, so one more
            // payment reaches 6 of 6.
            ReportTest.post(ConnectionUtils.PAYMENT_URL, new JSONObject().put("action", "PAYMENT_DONE"));
        }
        signIn();
        ExamPaymentActivity pay = open(ExamPaymentActivity.class);
        assertEquals("Paid exams: 5 of 6", paid(pay));
        billingAnswersPaid();
        pay(pay);
        assertEquals("Paid exams: 6 of 6", paid(pay));
        // Once every exam is paid, the pay button is GONE.
        assertEquals(View.GONE, pay.findViewById(R.id.payButton).getVisibility());
    }
}
