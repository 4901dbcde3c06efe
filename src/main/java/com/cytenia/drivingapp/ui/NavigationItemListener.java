/*
 * Opens a screen for each of the four known drawer items (dashboard, exam, report and payment)
 * from the activity it was built with, then closes that activity's navigation drawer.
 */
package com.cytenia.drivingapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.payment.ExamPaymentActivity;

public class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {

    private Activity mActivity = null;

    NavigationItemListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        final int id = item.getItemId();

        // Any other item id starts nothing but still closes the drawer.
        if (id == R.id.menu_dashboard) {
            mActivity.startActivity(new Intent(mActivity, ViewAllActivity.class));

        } else if (id == R.id.menu_exam) {
            mActivity.startActivity(new Intent(mActivity, ExamActivity.class));

        } else if (id == R.id.menu_report) {
            mActivity.startActivity(new Intent(mActivity, ReportActivity.class));

        } else if (id == R.id.menu_pay) {
            mActivity.startActivity(new Intent(mActivity, ExamPaymentActivity.class));
        }
        // Close drawer.
        DrawerLayout drawer = (DrawerLayout)mActivity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
