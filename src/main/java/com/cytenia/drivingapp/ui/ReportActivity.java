/*
 * Loads the current applicant's exam reports and shows them on a two-page pager. Page 0 summarizes
 * passed trials per exam, and page 1 shows the trial percentages of the selected exam.
 * GetReportsTask fills passedExamTrials and trialPercentage on the UI thread and only then calls
 * refreshScreen, which creates the pager, so mPager stays null until loading succeeds. Picking an
 * exam on page 0 sets selectedExam, updates the exam fragment if one exists and moves to page 1.
 * An invalid-applicant error logs the user out.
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
import com.cytenia.drivingapp.ui.fragments.ExamReportFragment;
import com.cytenia.drivingapp.ui.fragments.OverAllReportFragment;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends CommonAppCompatActivity implements OverAllReportFragment.OnExamSelectionListener{
	private ReportFragmentAdapter mAdapter = null;	
	private ViewPager mPager = null;
	/**
	 * Maps an exam code to its number of passed trials.
	 */
	private HashMap<Integer, Integer> passedExamTrials = null;
	/**
	 * Maps an exam code to a map of trial number to percentage, both in report order.
	 */
	private HashMap<Integer, HashMap<Integer, Double>> trialPercentage = null;
	private View mProgressView;
	/**
	 * Set to the first report's exam code after loading, and then to each exam the user picks.
	 */
	private int selectedExam = -1; //default value
	private ExamReportFragment examReportFragment = null;
	
	/**
	 * examReportFragment is set only after the adapter has built page 1. Before that, getItem
	 * picks up the new selectedExam when it builds the page.
	 */
	@Override
	public void onExamSeleced(int position, int examCode) {
		System.out.println(" position is "+ position + " for examCode " + examCode);
		selectedExam = examCode;
		if(examReportFragment != null){
			HashMap<Integer, Double> trialValues = trialPercentage.get(selectedExam);                
			examReportFragment.updateTrialValues(trialValues, selectedExam);
		}
		mPager.setCurrentItem(1);				
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		passedExamTrials = new LinkedHashMap<Integer, Integer>(10);
		trialPercentage = new LinkedHashMap<Integer, HashMap<Integer,Double>>(10);
		mProgressView = findViewById(R.id.progress_overlay);
		AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f , 200);
		new GetReportsTask().execute();
	}
	
	 /**
	  * Builds the adapter only after the maps are filled, because getItem hands them to the
	  * fragments.
	  */
	 private void refreshScreen() {
		mAdapter = new ReportFragmentAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);      
	}

	public final class ReportFragmentAdapter extends FragmentStatePagerAdapter {
	        public ReportFragmentAdapter(FragmentManager fm) {
	            super(fm);
	        }
	        @Override
	        public Fragment getItem(int position) {
	            Fragment fragment = null;
	            if(position == 0){
	            	fragment = OverAllReportFragment.newInstance(passedExamTrials);
	            	
	            }
	            else{
	            	// get returns null when no report exists for selectedExam, for example when it
	            	// is still -1 because there were no reports.
	            	HashMap<Integer, Double> trialValues = trialPercentage.get(selectedExam);                
	            	examReportFragment = ExamReportFragment.newInstance(trialValues,selectedExam);
	            	fragment = examReportFragment;
	            }
	            return fragment;
	        }
	        @Override
	        public int getCount() {
	            return 2;
	        }           
	 }
	
	@Override
	public int getLayoutRes() {
		return R.layout.activity_view_all;
	}
	@Override
	protected boolean isMainActivity(){
		return true;
	}
	@Override
	public void onBackPressed() {
		// Back from page 1 returns to the summary; from page 0, or before loading finishes, it
		// leaves the screen.
		if(mPager == null || mPager.getCurrentItem() == 0){
			super.onBackPressed();
		}
		else{
			mPager.setCurrentItem(0);
		}
	}
	/**
	 * Sends GET_ALL with the applicant id and returns the raw JSON. It is parsed in onPostExecute,
	 * so the maps are written only on the UI thread.
	 */
	public final class GetReportsTask extends AsyncTask<Void, Integer, AsyncTaskResult> {
		
		@Override
		protected AsyncTaskResult doInBackground(Void... params) {
			final JSONObject json = new JSONObject();
			try {
				json.put("action", "GET_ALL");
				json.put("appl_id",ApplicantDetails.INSTANCE.getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url = ConnectionUtils.createGETUrl(ConnectionUtils.REPORT_URL,json);
			final JSONObject result;
			try{
				HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(), url,"GET");
				result = ConnectionUtils.read(getBaseContext(), connection);
			}catch(CommonException e){
				return new AsyncTaskResult<String>(e);
			}
			return new AsyncTaskResult<JSONObject>(result);
		}

		@Override
		protected void onPostExecute(final AsyncTaskResult result) {
			AppUtil.animateView(mProgressView, View.GONE, 0, 200);
			if(result != null){
				CommonException error = result.getError();
				if (error != null){
					if(error.getErrorCode() == CommonException.INVALID_APPLICATION_ID){
						AppUtil.logout(ReportActivity.this);
					}
					else{
						AppUtil.showErrorDialog(ReportActivity.this, error.getMessage());
					}
				}
				else{
					if(result.getResult() != null){ //Response from server OK.
						try {
							final JSONArray reportArr = ((JSONObject)result.getResult()).getJSONArray("REPORTS");
							for(int i = 0;i < reportArr.length(); i++){
								JSONObject reportJson = reportArr.getJSONObject(i);
								int examCode = reportJson.getInt("EC");
								boolean isPassed = reportJson.getBoolean("PASS");
								if(isPassed){
									// Example: reports for exam 5 marked pass, fail, pass give
									// passedExamTrials {5=2}; an exam with no passed trial gets no
									// entry.
									if(passedExamTrials.containsKey(examCode)){
										Integer cnt = passedExamTrials.get(examCode);
										passedExamTrials.put(examCode,cnt+1);
									}
									else{
										passedExamTrials.put(examCode, 1);
									}
								}
								int trialNum = reportJson.getInt("TN");
								double percent = reportJson.getDouble("PCT");
								HashMap<Integer, Double> trialValues = trialPercentage.get(examCode);
								if(trialValues == null){
									trialValues = new LinkedHashMap<Integer, Double>(10);
									trialPercentage.put(examCode, trialValues);
								}
								// A repeated trial number for the same exam overwrites the earlier
								// percentage.
								trialValues.put(trialNum, percent);
								if(i== 0){
									selectedExam = examCode;
								}
							}
						} catch (JSONException e) {				
							e.printStackTrace();
							AppUtil.showErrorDialog(ReportActivity.this, e.getMessage());
							// Returns before refreshScreen, so after a parse error no pager is
							// shown and back leaves the screen.
							return;
						}
						refreshScreen();
					}
				}
			}
		}
	}
}
