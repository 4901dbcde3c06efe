/*
 * Checks how the signed-in applicant is shown, dropped and parsed. It covers the welcome screen's
 * text and its delayed move to the dashboard, the sign-out when the dashboard's applicant is
 * unknown, and CommonException's fallback text. It also checks how fillApplicantDetails reads a
 * login answer. The tests share the ApplicantDetails.INSTANCE singleton, which signIn and
 * fillApplicantDetails overwrite.
 */
package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cytenia.drivingapp.ui.ViewAllActivity;
import com.cytenia.drivingapp.ui.WelcomeActivity;
import com.cytenia.drivingapp.utils.CommonException;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends AppTest {

    @Test
    public void welcomeShowsTheApplicantThenOpensTheDashboard() throws Exception {
        signIn();
        WelcomeActivity welcome = open(WelcomeActivity.class);
        assertEquals("Sam Learner", ((TextView) welcome.findViewById(R.id.nameText)).getText().toString());
        assertEquals(String.format(welcome.getString(R.string.license_type), "Car"),
                ((TextView) welcome.findViewById(R.id.license_type)).getText().toString());
        // Nothing starts until the main looper is advanced, so the dashboard opens only after a
        // delay of at most one second.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ViewAllActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
    }

    @Test
    public void anUnknownApplicantIsLoggedOutToTheSignInScreen() throws Exception {
        // Applicant 99 is written into the singleton directly, bypassing signIn.
        ApplicantDetails.INSTANCE.fillApplicantDetails(new JSONObject("{applicantId:99,user_name:Gone,isOTPVerified:true}"));
        ViewAllActivity dashboard = open(ViewAllActivity.class);
        Intent next = nextStarted(dashboard);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The sign-out both clears the task stack and resets the singleton: id -1, no name, OTP
        // flag false.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(-1, ApplicantDetails.INSTANCE.getUserId());
        assertNull(ApplicantDetails.INSTANCE.getUserName());
        assertFalse(ApplicantDetails.INSTANCE.isOTPVerified());
    }

    @Test
    public void aServerErrorCodeWithoutItsOwnTextGetsTheGeneralOne() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.error_server),
                new CommonException(app, CommonException.INVALID_EXAM_NUMBERS).getMessage());
    }

    @Test
    public void aMissingKeyStopsFillingAtThatField() throws Exception {
        ApplicantDetails details = new ApplicantDetails();
        // The input has no MAX_EXAMS key.
        details.fillApplicantDetails(new JSONObject("{applicantId:7,user_name:Ann,isOTPVerified:true,license_type:Car,LANG_ID:2,PAID_EXAMS:3}"));
        assertEquals(7, details.getUserId());
        assertEquals("Car", details.getLicenseType());
        // The asserted 6 possible exams, language 3 and 1 paid exam differ from the input's
        // LANG_ID 2 and PAID_EXAMS 3, so those keys are not read into these fields.
        assertEquals(6, details.getNoOfPossibleExams());
        assertEquals(3, details.getLanguageId());
        assertEquals(1, details.getNoOfPaidExams());
    }
}
