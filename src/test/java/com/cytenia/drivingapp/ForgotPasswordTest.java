/*
 * Tests the forgot-password screen. A known email leads to the sign-in screen, and the password
 * the Backend stores for that email changes. An empty or malformed email only sets the field's
 * error and leaves the stored password as it was.
 */
package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import com.cytenia.backend.Backend;
import com.cytenia.drivingapp.ui.ForgotPasswordActivity;

import org.junit.Test;

public class ForgotPasswordTest extends AppTest {

    @Test
    public void aKnownEmailGetsANewPasswordAndTheSignInScreen() throws Exception {
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
        type(forgot, R.id.email, EMAIL);
        click(forgot, R.id.reset_button);
        assertEquals(LoginActivity.class.getName(), nextStarted(forgot).getComponent().getClassName());
        // Backend.passwordOf reads the password now held for the email. After the reset it must
        // differ from the original PASSWORD.
        assertNotEquals(PASSWORD, Backend.passwordOf(EMAIL));
    }

    @Test
    public void anEmptyOrMalformedEmailShowsItsFieldError() {
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
        TextView email = (TextView) forgot.findViewById(R.id.email);
        click(forgot, R.id.reset_button);
        // An empty field gives the required error. "learner@", which has no domain, gives the
        // invalid-email error.
        assertEquals(forgot.getString(R.string.error_field_required), email.getError());
        type(forgot, R.id.email, "learner@");
        click(forgot, R.id.reset_button);
        assertEquals(forgot.getString(R.string.error_invalid_email), email.getError());
        // Neither attempt reset anything, so the original password still holds.
        assertEquals(PASSWORD, Backend.passwordOf(EMAIL));
    }
}
