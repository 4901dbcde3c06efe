package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytenia.backend.Backend;
import com.cytenia.drivingapp.ui.SettingsActivity;

import org.junit.Test;

public class SettingsTest extends AppTest {

    @Test
    public void changingThePasswordReachesTheBackend() throws Exception {
        signIn();
        SettingsActivity settings = open(SettingsActivity.class);
        Dialog change = changePassword(settings);
        TextView confirm = change.findViewById(R.id.confirm_text);
        ((TextView) change.findViewById(R.id.pass_text)).setText("secret9");
        confirm.setText("secret8");
        save(change);
        assertEquals(settings.getString(R.string.error_password_same), confirm.getError());
        confirm.setText("secret9");
        save(change);
        waitFor(() -> "secret9".equals(Backend.passwordOf(EMAIL)));
        assertEquals(settings.getString(R.string.password_saved), dialogMessage());
    }

    @Test
    public void savingSendsTheChosenLicenceAndLanguageAndKeepsAnUntouchedOne() throws Exception {
        signIn();
        SettingsActivity settings = openSettings();
        spinner(settings, 1).setSelection(2);
        spinner(settings, 2).setSelection(1);
        saveSettings(settings);
        assertEquals("Truck", ApplicantDetails.INSTANCE.getLicenseType());
        signIn();
        assertEquals("Truck", ApplicantDetails.INSTANCE.getLicenseType());
        assertEquals(2, ApplicantDetails.INSTANCE.getLanguageId());
        settings = openSettings();
        spinner(settings, 2).setSelection(2);
        saveSettings(settings);
        signIn();
        assertEquals("Truck", ApplicantDetails.INSTANCE.getLicenseType());
        assertEquals(3, ApplicantDetails.INSTANCE.getLanguageId());
    }

    private static SettingsActivity openSettings() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        waitFor(() -> spinner(settings, 1).getCount() == 3 && spinner(settings, 2).getCount() == 3);
        return settings;
    }

    private static Spinner spinner(SettingsActivity settings, int row) {
        return (Spinner) ((ListView) settings.findViewById(R.id.settingsList)).getChildAt(row);
    }

    private static void saveSettings(SettingsActivity settings) throws Exception {
        idle();
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        waitFor(settings::isFinishing);
    }

    @Test
    public void passwordFieldsAreChecked() throws Exception {
        signIn();
        SettingsActivity settings = open(SettingsActivity.class);
        Dialog change = changePassword(settings);
        TextView password = change.findViewById(R.id.pass_text);
        TextView confirm = change.findViewById(R.id.confirm_text);
        save(change);
        assertEquals(settings.getString(R.string.error_field_required), password.getError());
        password.setText("short");
        save(change);
        assertEquals(settings.getString(R.string.error_invalid_password), password.getError());
        password.setText("secret9");
        save(change);
        assertNull(password.getError());
        assertEquals(settings.getString(R.string.error_field_required), confirm.getError());
        assertTrue(change.isShowing());
        change.findViewById(R.id.cancel_button).performClick();
        assertEquals(PASSWORD, Backend.passwordOf(EMAIL));
    }

    private static Dialog changePassword(SettingsActivity settings) throws Exception {
        ListView list = settings.findViewById(R.id.settingsList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return dialog();
    }

    private static void save(Dialog change) {
        change.findViewById(R.id.save_button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
