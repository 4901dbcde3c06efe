/*
 * Robolectric tests drive the signed-in dashboard (ViewAllActivity) and the exam screen through
 * their views: the sign-group grid and its pager, the navigation drawer, the toolbar menu and the
 * toolbar's navigation button. Each test signs in through the inherited helpers, opens a screen,
 * and then polls or idles the main looper, because group tiles and sign rows appear only after
 * loading. The private helpers look views up by id on a given activity. signsShown scans the
 * pager's pages to report which signs on one group's page show an image.
 */
package com.cytenia.drivingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytenia.drivingapp.payment.ExamPaymentActivity;
import com.cytenia.drivingapp.ui.ExamActivity;
import com.cytenia.drivingapp.ui.ReportActivity;
import com.cytenia.drivingapp.ui.SettingsActivity;
import com.cytenia.drivingapp.ui.ViewAllActivity;

import org.junit.Test;

public class DashboardTest extends AppTest {

    @Test
    public void choosingAGroupShowsItsSignsWithMeaningsAndImages() throws Exception {
        signIn();
        ViewAllActivity dashboard = open(ViewAllActivity.class);
        // The grid is polled until it exists and holds three group tiles, so the click below lands
        // on a loaded tile rather than an empty grid.
        waitFor(() -> grid(dashboard) != null && grid(dashboard).getChildCount() == 3);
        GridView grid = grid(dashboard);
        assertEquals("Regulatory signs", ((TextView) grid.getChildAt(1)).getText().toString());
        // Clicking position 1, the "Regulatory signs" tile, is expected to move the pager to page
        // 2; idle runs the posted work before the assertion.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        ViewPager pager = dashboard.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        // The expected string joins, in row order, each meaning whose image is shown, each
        // followed by "|". A null from signsShown keeps the poll waiting until the rows exist.
        waitFor(() -> "Stop and give way|No entry|Speed limit 50 km/h|".equals(signsShown(pager, "Regulatory signs")));
        // Back on a group page returns the pager to page 0 instead of closing the screen.
        dashboard.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void backWhileTheGroupsLoadShowsTheirSignsWithoutFetchingImages() throws Exception {
        signIn();
        ViewAllActivity dashboard = open(ViewAllActivity.class);
        // Back is pressed at once, while page 0 still shows, so the activity finishes. The empty
        // string then means the Warning signs rows exist but none of them shows an image.
        dashboard.onBackPressed();
        waitFor(() -> "".equals(signsShown(dashboard.findViewById(R.id.pager), "Warning signs")));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void drawerItemsAndToolbarMenuOpenTheirScreens() throws Exception {
        signIn();
        ViewAllActivity dashboard = open(ViewAllActivity.class);
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        // items and screens are parallel arrays: the drawer item at index i must start the
        // activity class at the same index, so both must keep the same length and order.
        int[] items = {R.id.menu_dashboard, R.id.menu_exam, R.id.menu_report, R.id.menu_pay};
        Class<?>[] screens = {ViewAllActivity.class, ExamActivity.class, ReportActivity.class, ExamPaymentActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), nextStarted(dashboard).getComponent().getClassName());
        }
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), nextStarted(dashboard).getComponent().getClassName());
    }

    @Test
    public void mainScreensHaveTheDrawerToggleOthersTheUpArrowThatGoesBack() throws Exception {
        signIn();
        ViewAllActivity dashboard = open(ViewAllActivity.class);
        waitFor(() -> grid(dashboard) != null);
        // The dashboard's navigation button carries the drawer-open description, while
        // ExamActivity's button closes its screen, as the second half checks.
        assertEquals(dashboard.getString(R.string.navigation_drawer_open), navButton(dashboard).getContentDescription());
        ExamActivity exams = open(ExamActivity.class);
        navButton(exams).performClick();
        idle();
        assertTrue(exams.isFinishing());
    }

    /**
     * The first ImageButton child of the toolbar is taken as its navigation button; null comes
     * back when the toolbar has none.
     */
    private static View navButton(Activity a) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.group_grid_view);
    }

    /** The meanings of the signs on that group's page that show their image; null before its rows. */
    private static String signsShown(ViewPager pager, String group) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            TextView title = page.findViewById(R.id.group_name_title);
            if (title != null && group.equals(title.getText().toString())) {
                RecyclerView list = page.findViewById(R.id.list);
                // An empty list means this page's rows are not laid out yet, so null lets polling
                // callers keep waiting. A page with rows but no imaged sign gives "" instead.
                if (list.getChildCount() == 0) {
                    return null;
                }
                StringBuilder shown = new StringBuilder();
                for (int k = 0; k < list.getChildCount(); k++) {
                    View row = list.getChildAt(k);
                    ImageView image = row.findViewById(R.id.questionSign);
                    // A row counts only when its image is visible and has a drawable, so rows
                    // whose image is hidden or not yet set are left out.
                    if (image.getVisibility() == View.VISIBLE && image.getDrawable() != null) {
                        shown.append(((TextView) row.findViewById(R.id.answer)).getText()).append('|');
                    }
                }
                return shown.toString();
            }
        }
        // Null also comes back when no created page carries that group title, for example a page
        // the pager has not built yet.
        return null;
    }

    private static void idle() {
        // Runs every task queued on Robolectric's main looper without advancing its clock, so work
        // posted by clicks is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
