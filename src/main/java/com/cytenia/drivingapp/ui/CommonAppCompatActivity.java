/*
 * Base class for screens that share a toolbar and a navigation drawer. Subclasses supply their
 * layout through getLayoutRes, which onCreate sets before looking up toolbar, drawer_layout and
 * nav_view, so every layout used needs those ids. Overriding isMainActivity to return true shows
 * the drawer toggle instead of the up arrow, and up navigation acts as back.
 */
package com.cytenia.drivingapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.cytenia.drivingapp.R;

/**
 * A screen with the toolbar and the navigation drawer. Main screens show the drawer toggle, the
 * others the up arrow; the options menu opens the settings.
 */
public abstract class CommonAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses can look up their own views only after this base onCreate has run, since the
        // content view is set here.
        setContentView(getLayoutRes());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (isMainActivity()) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The navigation listener is set on both branches, so nav_view must exist even on screens
        // that show the up arrow.
        navigationView.setNavigationItemSelectedListener(new NavigationItemListener(this));
    }

    public abstract int getLayoutRes();

    protected boolean isMainActivity() {
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; every other item falls through to the
        // superclass.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
