/*
 * Shows a progress overlay while a background task fetches the current applicant's group types,
 * then builds a pager. The first page of the pager lists the groups, and each later page shows the
 * signs for one group. The task fills groupTypes and groupNames, and refreshScreen runs only after
 * the task succeeds, because the adapter reads both arrays. Choosing a group on the list jumps to
 * that group's page, and Back returns to the list or steps back one page. On stop, the last
 * fragment the fragment manager holds is hidden and its tasks are cancelled if it is a
 * SignsFragment.
 */
package com.cytenia.drivingapp.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.ui.fragments.GroupFragment;
import com.cytenia.drivingapp.ui.fragments.SignsFragment;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewAllActivity extends CommonAppCompatActivity implements GroupFragment.OnGroupSelectionListener {
    private View mProgressView;
    private String[] groupNames = null;
    private int[] groupTypes = null;
    private ViewAllFragmentAdapter mAdapter = null;
    private ViewPager mPager = null;
    /**
     * -1 means the current page was not reached by choosing a group from the list. Otherwise it
     * holds the chosen list position, so Back can jump straight to page 0.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressView = findViewById(R.id.progress_overlay);
        // The overlay stays up until onPostExecute hides it, whether the fetch succeeds or fails.
        AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);

        // The pager is not set up here; it waits until the task finishes without an error.
        new GetNoOfGroupsTask().execute();
    }

    /**
     * Creates a fresh adapter on each call and attaches it to the pager. The adapter's getCount
     * reads groupTypes.length, so the arrays must already be filled.
     */
    private void refreshScreen() {
        mAdapter = new ViewAllFragmentAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_view_all;
    }

    @Override
    protected boolean isMainActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The default Back handling runs on page 0, or when no pager exists yet because the fetch
        // is still running or failed.
        if (mPager == null || mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            // For example, choosing list position 3 opens page 4, and Back then goes straight to
            // page 0 rather than page 3. Clearing selectedPosition makes later Back presses step
            // back one page at a time.
            if (selectedPosition > -1) {
                mPager.setCurrentItem(0);
                selectedPosition = -1;

            } else {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);

            }
        }
    }

    @Override
    public void onGroupSeleced(int position, int groupId) {
        selectedPosition = position;
        // Page 0 is the group list, so the group at list position n lives on page n+1.
        mPager.setCurrentItem(position + 1);
    }

    public final class ViewAllFragmentAdapter extends FragmentStatePagerAdapter {

        public ViewAllFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page p shows entry p-1 of the parallel arrays; for example, page 2 shows
            // groupTypes[1] and groupNames[1].
            if (position == 0) {
                return GroupFragment.newInstance(groupTypes, groupNames);
            }
            return SignsFragment.newInstance(groupTypes[position - 1], groupNames[position - 1]);
        }

        @Override
        public int getCount() {
            // One page per group plus the list page; with 3 groups the count is 4.
            return groupTypes.length + 1;
        }
    }


    public final class GetNoOfGroupsTask extends AsyncTask<Void, Integer, AsyncTaskResult> {

        @Override
        protected AsyncTaskResult doInBackground(Void... params) {

            JSONObject json = new JSONObject();
            try {
                json.put("action", "GET_NO_OF_GROUPS");
                json.put("applicant_id", ApplicantDetails.INSTANCE.getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request JSON is encoded into the query of a GET URL rather than sent as a body.
            String url = ConnectionUtils.createGETUrl(ConnectionUtils.QUESTION_URL, json);

            try {
                HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(), url, "GET");
                JSONObject result = ConnectionUtils.read(getBaseContext(), connection);
                // A null response leaves the arrays as they were and still reports success.
                if (result != null) {
                    JSONArray typeArr = result.getJSONArray("GROUP_TYPES");
                    // Both arrays are rebuilt with the same length, so their indexes line up group
                    // by group.
                    groupTypes = new int[typeArr.length()];
                    groupNames = new String[typeArr.length()];
                    JSONObject ansObj;
                    for (int i = 0; i < typeArr.length(); i++) {
                        ansObj = typeArr.getJSONObject(i);
                        groupTypes[i] = ansObj.getInt("GROUP_TYPE_ID");
                        groupNames[i] = ansObj.getString("GROUP_TYPE_NAME");
                    }
                }
            } catch (CommonException e) {
                return new AsyncTaskResult<>(e);
            } catch (JSONException e) {
                e.printStackTrace();
                // JSON errors are wrapped in CommonException so onPostExecute handles a single
                // error type.
                return new AsyncTaskResult<>(new CommonException(e.getMessage()));
            }
            // A successful result carries only true; the group data reaches the UI through the
            // activity's fields.
            return new AsyncTaskResult<>(true);
        }

        protected void onPostExecute(AsyncTaskResult result) {
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
            if (result != null) {
                CommonException error = result.getError();
                if (error != null) {
                    // An invalid applicant id logs the user out. Any other error shows a dialog
                    // and leaves the pager unset.
                    if (error.getErrorCode() == CommonException.INVALID_APPLICATION_ID) {
                        AppUtil.logout(ViewAllActivity.this);
                    } else {
                        AppUtil.showErrorDialog(ViewAllActivity.this, error.getMessage());
                    }
                } else {
                    refreshScreen();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        System.out.println("onStop called *********************");
        FragmentManager fm = getSupportFragmentManager();
        if(fm != null) {
            List<Fragment> fragments = fm.getFragments();
            // A single fragment, such as the group list alone, is skipped.
            if (fragments != null && fragments.size() > 1) {
                for (int i = fragments.size()-1; i >= 0; i--) {
                    Fragment fragment = fragments.get(i);
                    if (fragment != null) {
                        if (fragment instanceof SignsFragment) {
                            fragment.setUserVisibleHint(false);
                            ((SignsFragment) fragment).cancelRunningTasks();
                        }
                        // Because of the break, only the last non-null fragment is examined; if it
                        // is not a SignsFragment, nothing is done.
                        break;
                    }
                }
            }
        }
        // Running tasks are cancelled before the superclass stop runs.
        super.onStop();
    }
}
