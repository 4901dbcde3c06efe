/*
 * Tests the sign-in screen through the signIn helper, which fills and submits the form. Good
 * details open the welcome screen and fill the shared ApplicantDetails.INSTANCE from the reply. A
 * wrong password shows the error dialog and stores no user. Empty or malformed fields show field
 * errors and no dialog. An applicant registered but not yet verified must enter the OTP from the
 * Backend before reaching the welcome screen.
 */
package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.cytenia.backend.Backend;
import com.cytenia.drivingapp.ui.WelcomeActivity;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {

    /**
     * Opens a fresh sign-in screen for each call and returns it, so tests can read its field
     * errors, dialog or started activity.
     */
    private LoginActivity signIn(String email, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.sign_in_button);
        return login;
    }

    @Test
    public void goodDetailsOpenTheWelcomeScreen() throws Exception {
        LoginActivity login = signIn(EMAIL, PASSWORD);
        assertEquals(WelcomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Sam Learner", ApplicantDetails.INSTANCE.getUserName());
        assertEquals("Car", ApplicantDetails.INSTANCE.getLicenseType());
        assertEquals(6, ApplicantDetails.INSTANCE.getNoOfPossibleExams());
    }

    @Test
    public void wrongPasswordShowsTheErrorDialog() throws Exception {
        LoginActivity login = signIn(EMAIL, "wrongpass");
        assertEquals(login.getString(R.string.invalid_id), dialogMessage());
        // A user id of -1 means no applicant was stored after the rejected sign-in.
        assertEquals(-1, ApplicantDetails.INSTANCE.getUserId());
    }

    @Test
    public void emptyOrBadFieldsShowTheirErrorsAndSendNothing() {
        LoginActivity login = signIn("", "");
        assertEquals(login.getString(R.string.error_field_required), ((TextView) login.findViewById(R.id.email)).getError());
        assertEquals(login.getString(R.string.error_field_required), ((TextView) login.findViewById(R.id.password)).getError());

        // The second round uses an email with no "@" and the password "short", so both fail their
        // format checks rather than the required check.
        login = signIn("learner.example.com", "short");
        assertEquals(login.getString(R.string.error_invalid_email), ((TextView) login.findViewById(R.id.email)).getError());
        assertEquals(login.getString(R.string.error_invalid_password), ((TextView) login.findViewById(R.id.password)).getError());
        // No dialog at all shows that neither bad form got as far as a reply dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUnverifiedApplicantVerifiesTheOtpFirst() throws Exception {
        // Registers a new applicant directly with a register POST through ConnectionUtils. Sign-in
        // then meets an applicant whose OTP is not yet verified.
        JSONObject json = new JSONObject().put("action", "register").put("name", "New Learner")
                .put("email", "new@example.com").put("password", "secret1").put("countryCode", "49")
                .put("phone", "1700000001").put("license_type", 2).put("lang_Id", 1);
        HttpURLConnection connection = ConnectionUtils.getConnection(null, ConnectionUtils.REGISTER_URL, "POST");
        ConnectionUtils.post(null, connection, json);
        ConnectionUtils.read(null, connection);

        LoginActivity login = signIn("new@example.com", "secret1");
        Dialog otp = dialog();
        assertEquals(login.getString(R.string.enter_otp), ((TextView) otp.findViewById(R.id.alert_header)).getText().toString());
        ((TextView) otp.findViewById(R.id.pass_code)).setText(Backend.otpOf("new@example.com"));
        otp.findViewById(R.id.confirm_button).performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(ApplicantDetails.INSTANCE.isOTPVerified());
    }
}
