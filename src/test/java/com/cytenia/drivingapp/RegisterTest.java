/*
 * Tests the registration screen. fillForm waits for the licence list, then types name, email,
 * password and phone. A new applicant registers and must pass the OTP dialog: a wrong code brings
 * a new dialog asking for the correct one, and the code from Backend.otpOf opens the sign-in
 * screen. A used email or phone is refused with its own dialog. A bad form shows field errors and
 * registers no one.
 */
package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytenia.backend.Backend;
import com.cytenia.drivingapp.ui.RegisterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RegisterTest extends AppTest {

    private RegisterActivity fillForm(String email, String phone) throws Exception {
        final RegisterActivity register = open(RegisterActivity.class);
        // The licence list loads after the screen opens. Three entries mean it has arrived, so the
        // fields are filled only after that.
        waitFor(() -> ((Spinner) register.findViewById(R.id.license_spinner)).getCount() == 3);
        type(register, R.id.fullName, "Kim Driver");
        type(register, R.id.email, email);
        type(register, R.id.password, "secret1");
        type(register, R.id.phoneNo, phone);
        return register;
    }

    private static Dialog otpDialog(Dialog previous) throws Exception {
        // Waits for a showing dialog that is not the previous one, so a re-shown OTP dialog is not
        // mistaken for the old one. previous is null for the first dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void enterOtp(Dialog dialog, String otp) {
        ((TextView) dialog.findViewById(R.id.pass_code)).setText(otp);
        dialog.findViewById(R.id.confirm_button).performClick();
    }

    @Test
    public void aNewApplicantRegistersAndVerifiesTheOtp() throws Exception {
        RegisterActivity register = fillForm("kim@example.com", "1700000002");
        Spinner countries = (Spinner) register.findViewById(R.id.countrySpinner);
        View shown = countries.getAdapter().getView(0, null, new FrameLayout(register));
        assertEquals("+49", ((TextView) shown.findViewById(R.id.countryCode)).getText().toString());
        assertNotNull(((ImageView) shown.findViewById(R.id.flagImage)).getDrawable());
        // Motorcycle is the licence type selected by default once the list has loaded.
        assertEquals("Motorcycle", ((Spinner) register.findViewById(R.id.license_spinner)).getSelectedItem());
        assertEquals(3, ((Spinner) register.findViewById(R.id.lang_spinner)).getCount());

        click(register, R.id.register_button);
        Dialog otp = otpDialog(null);
        // "0" is sent as a wrong code, so a fresh dialog must appear with the enter-correct-OTP
        // header.
        enterOtp(otp, "0");
        Dialog again = otpDialog(otp);
        assertEquals(register.getString(R.string.enter_otp_correct), ((TextView) again.findViewById(R.id.alert_header)).getText().toString());
        enterOtp(again, Backend.otpOf("kim@example.com"));
        assertEquals(LoginActivity.class.getName(), nextStarted(register).getComponent().getClassName());
    }

    @Test
    public void aUsedEmailOrPhoneIsRefused() throws Exception {
        // EMAIL is the applicant the base class signs in with, so registering it again gives the
        // email-exists error.
        RegisterActivity register = fillForm(EMAIL, "1700000003");
        click(register, R.id.register_button);
        assertEquals(register.getString(R.string.error_email_exists), dialogMessage());

        // The email error dialog is kept so the wait below catches the next dialog, the
        // phone-exists error for 1701234567.
        Dialog first = ShadowDialog.getLatestDialog();
        register = fillForm("other@example.com", "1701234567");
        click(register, R.id.register_button);
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        assertEquals(register.getString(R.string.error_phone_exists), dialogMessage());
    }

    @Test
    public void theFormIsCheckedBeforeSending() throws Exception {
        // All four fields are bad at once: an email with no "@", an empty name, a short password
        // and an empty phone. Each gets its own error.
        RegisterActivity register = fillForm("kim.example.com", "");
        type(register, R.id.fullName, "");
        type(register, R.id.password, "short");
        click(register, R.id.register_button);
        assertEquals(register.getString(R.string.error_invalid_email), ((TextView) register.findViewById(R.id.email)).getError());
        assertEquals(register.getString(R.string.error_invalid_password), ((TextView) register.findViewById(R.id.password)).getError());
        assertEquals(register.getString(R.string.error_field_required), ((TextView) register.findViewById(R.id.fullName)).getError());
        assertEquals(register.getString(R.string.error_field_required), ((TextView) register.findViewById(R.id.phoneNo)).getError());
        // No OTP exists for that email, which shows the form was never sent.
        assertEquals(null, Backend.otpOf("kim.example.com"));
    }
}
