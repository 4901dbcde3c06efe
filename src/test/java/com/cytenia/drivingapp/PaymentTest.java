package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;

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

public class PaymentTest extends AppTest {

    @After
    public void unpaid() {
        BillingService.provider = new BillingService();
    }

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
        assertEquals("Paid exams: 1 of 6", paid(pay));
        assertEquals("The payment was not made.", pay(pay));
        assertEquals("Paid exams: 1 of 6", paid(pay));
        billingAnswersPaid();
        assertEquals("The payment was made.", pay(pay));
        assertEquals("Paid exams: 2 of 6", paid(pay));
        ListView exams = (ListView) open(ExamActivity.class).findViewById(R.id.examList);
        assertEquals("Exam 2: open", ((TextView) exams.getChildAt(1)).getText().toString());
    }

    @Test
    public void payingForTheLastExamRemovesThePayAction() throws Exception {
        for (int i = 0; i < 4; i++) {
            ReportTest.post(ConnectionUtils.PAYMENT_URL, new JSONObject().put("action", "PAYMENT_DONE"));
        }
        signIn();
        ExamPaymentActivity pay = open(ExamPaymentActivity.class);
        assertEquals("Paid exams: 5 of 6", paid(pay));
        billingAnswersPaid();
        pay(pay);
        assertEquals("Paid exams: 6 of 6", paid(pay));
        assertEquals(View.GONE, pay.findViewById(R.id.payButton).getVisibility());
    }
}
