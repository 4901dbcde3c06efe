/*
 * Exercises the settings screen. It checks the password dialog's field rules and its save, read
 * back through Backend.passwordOf. It checks saving the licence and language spinners, read back
 * by signing in again. It also covers a save with no network, and scrolling in landscape. Helpers
 * find rows by their position in settingsList: row 0 opens the password dialog, and rows 1 and 2
 * are the licence and language spinners. openSettings waits until both spinners hold three
 * entries, because they fill only after loading.
 */
package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytenia.backend.Backend;
import com.cytenia.drivingapp.ui.SettingsActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class SettingsTest extends AppTest {

    @Test
    public void changingThePasswordReachesTheBackend() throws Exception {
        signIn();
        SettingsActivity settings = open(SettingsActivity.class);
        Dialog change = changePassword(settings);
        TextView confirm = change.findViewById(R.id.confirm_text);
        ((TextView) change.findViewById(R.id.pass_text)).setText("secret9");
        // A different word is rejected here, and below the same word in upper case gets the same
        // error, so the match is exact and case-sensitive.
        confirm.setText("secret8");
        save(change);
        assertEquals(settings.getString(R.string.error_password_same), confirm.getError());
        confirm.setText("SECRET9");
        save(change);
        assertEquals(settings.getString(R.string.error_password_same), confirm.getError());
        confirm.setText("secret9");
        save(change);
        // The save reaches the backend later, so the test polls the stored password instead of
        // asserting at once.
        waitFor(() -> "secret9".equals(Backend.passwordOf(EMAIL)));
        assertEquals(settings.getString(R.string.password_saved), dialogMessage());
    }

    @Test
    public void savingSendsTheChosenLicenceAndLanguageAndKeepsAnUntouchedOne() throws Exception {
        signIn();
        SettingsActivity settings = openSettings();
        // Licence index 2 becomes Truck and language index 1 becomes id 2, as the checks after
        // signing in again show.
        spinner(settings, 1).setSelection(2);
        spinner(settings, 2).setSelection(1);
        saveSettings(settings);
        assertEquals("Truck", ApplicantDetails.INSTANCE.getLicenseType());
        // Signing in again reloads ApplicantDetails from the backend, which shows the choices were
        // stored there and not only on the device.
        signIn();
        assertEquals("Truck", ApplicantDetails.INSTANCE.getLicenseType());
        assertEquals(2, ApplicantDetails.INSTANCE.getLanguageId());
        settings = openSettings();
        // Only the language is touched this time: index 2 gives id 3, and the licence must still
        // be Truck afterwards.
        spinner(settings, 2).setSelection(2);
        saveSettings(settings);
        signIn();
        assertEquals("Truck", ApplicantDetails.INSTANCE.getLicenseType());
        assertEquals(3, ApplicantDetails.INSTANCE.getLanguageId());
    }

    @Test
    public void aSaveOfflineSaysWhyAndClearsTheOverlay() throws Exception {
        signIn();
        SettingsActivity settings = openSettings();
        // With no active network the save stops before any request and shows the offline message.
        shadowOf(settings.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        settings.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.action_save, 0);
        assertEquals(settings.getString(R.string.error_nw_not_available), dialogMessage());
        // After a second the progress overlay is hidden again and the activity stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, settings.findViewById(R.id.progress_overlay).getVisibility());
        assertFalse(settings.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void theListScrollsInLandscape() throws Exception {
        signIn();
        SettingsActivity settings = open(SettingsActivity.class);
        ListView list = settings.findViewById(R.id.settingsList);
        waitFor(() -> spinner(settings, 1).getCount() == 3);
        // Scrolling by one full list height and then idling lays out the lower rows; the last
        // child laid out must be a spinner, so the spinners can be reached in landscape.
        list.scrollListBy(list.getHeight());
        idle();
        assertTrue(list.getChildAt(list.getChildCount() - 1) instanceof Spinner);
    }

    private static SettingsActivity openSettings() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        // Each list here has three entries; a save before both are filled could send a selection
        // that is not yet set.
        waitFor(() -> spinner(settings, 1).getCount() == 3 && spinner(settings, 2).getCount() == 3);
        return settings;
    }

    private static Spinner spinner(SettingsActivity settings, int row) {
        // getChildAt counts only laid-out rows, so row numbers match list positions only while the
        // list is scrolled to the top.
        return (Spinner) ((ListView) settings.findViewById(R.id.settingsList)).getChildAt(row);
    }

    private static void saveSettings(SettingsActivity settings) throws Exception {
        // Runs pending main-looper work, such as spinner selection callbacks, before saving, so
        // the save reads the new choices.
        idle();
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        // A successful save finishes the activity, so finishing marks its end.
        waitFor(settings::isFinishing);
    }

    @Test
    public void passwordFieldsAreChecked() throws Exception {
        signIn();
        SettingsActivity settings = open(SettingsActivity.class);
        Dialog change = changePassword(settings);
        TextView password = change.findViewById(R.id.pass_text);
        TextView confirm = change.findViewById(R.id.confirm_text);
        // An empty password gives the required-field error, and "short" gives the invalid-password
        // error.
        save(change);
        assertEquals(settings.getString(R.string.error_field_required), password.getError());
        password.setText("short");
        save(change);
        assertEquals(settings.getString(R.string.error_invalid_password), password.getError());
        password.setText("secret9");
        save(change);
        // Once the password passes, its error is cleared and the empty confirm field is flagged,
        // with the dialog still open.
        assertNull(password.getError());
        assertEquals(settings.getString(R.string.error_field_required), confirm.getError());
        assertTrue(change.isShowing());
        change.findViewById(R.id.cancel_button).performClick();
        // Cancel sends nothing, so the backend keeps the original password.
        assertEquals(PASSWORD, Backend.passwordOf(EMAIL));
    }

    private static Dialog changePassword(SettingsActivity settings) throws Exception {
        ListView list = settings.findViewById(R.id.settingsList);
        // Clicking row 0 is what opens the password dialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return dialog();
    }

    private static void save(Dialog change) {
        change.findViewById(R.id.save_button).performClick();
        // Runs the work the click posted, so the field errors and dialog state are settled before
        // the caller asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
