package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytenia.drivingapp.ui.WelcomeActivity;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void goodDetailsOpenTheWelcomeScreen() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.sign_in_button);
        assertEquals(WelcomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Sam Learner", ApplicantDetails.INSTANCE.getUserName());
        assertTrue(ApplicantDetails.INSTANCE.isOTPVerified());
    }
}
