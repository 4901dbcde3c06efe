/*
 * Shared helpers for the screens: local checks for email and password, a fade used for progress
 * overlays, error and info dialogs with a single OK button, and logout, which clears
 * ApplicantDetails and restarts at the sign-in screen.
 */
package com.cytenia.drivingapp.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.LoginActivity;
import com.cytenia.drivingapp.R;

public class AppUtil {

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The one rule, as error_invalid_password states it: at least 6 characters.
     */
    public static boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }

    /**
     * Fades the view to the given alpha, then leaves it at the given visibility.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        // When showing, alpha starts at 0 so the fade rises to toAlpha. When hiding, the fade runs
        // from the current alpha down to 0, and toAlpha is ignored.
        boolean show = toVisibility == View.VISIBLE;
        if (show) {
            view.setAlpha(0);
        }
        // The view is made visible in both cases so the fade can be seen; the target visibility is
        // applied in onAnimationEnd, for example GONE after a 200 ms fade-out.
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }

    public static void showErrorDialog(Context context, String message) {
        showDialog(context, R.string.error_title, message);
    }

    public static void showInfoDialog(Context context, String message) {
        showDialog(context, R.string.info_title, message);
    }

    private static void showDialog(Context context, int title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Clears the session and opens the sign-in screen as a new task.
     */
    public static void logout(Context context) {
        ApplicantDetails.INSTANCE.logout();
        Intent login = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so back does not return to
        // a signed-in screen; NEW_TASK also lets a non-activity context start the activity.
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(login);
    }
}
