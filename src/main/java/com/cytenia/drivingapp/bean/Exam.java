/*
 * Tracks one exam run. It holds the ordered question ids and the Question objects keyed by id. A
 * cursor moves forward as getNext or getNextQuestion hands out ids. A countdown fills in the
 * remaining minutes and seconds, which isExamOver reads. setQuestions must run before addQuestion,
 * addResult or the cursor methods, because it creates the map and list they use and sets the id
 * array. reset clears the run but keeps examCode and the paid and attend flags.
 */
package com.cytenia.drivingapp.bean;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.cytenia.drivingapp.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Exam implements Serializable {
	
	private int examCode;
	private int mExamNumber;
	
	private int timeForTest;
	
	private boolean isPaid;
	private int correctAnswers;
	private boolean passed;
	
	private boolean canAttend;
	
	/**
	 * Question ids in the order they are asked; the cursor below indexes into this array.
	 */
	private int[] questions;
	
	/**
	 * Next position to hand out, which also equals the number of ids already handed out.
	 */
	private int lastAttemptedQstnIndex;
	
	/**
	 * Transient, so after deserialization this is null and onTick skips the text update.
	 */
	private transient TextView timerText;
	
	private transient CountDownTimer timer;
	
	/**
	 * Written by the timer callbacks on the UI thread and read by isExamOver.
	 */
	private int mRemMinute;
	private int mRemSeconds;
	
	private Map<Integer,Question> questionMap;
	
	private ArrayList<ExamResult> results;
	
	/**
	 * A paid exam starts with canAttend false; an unpaid one also starts false until something
	 * sets it.
	 */
	public Exam(int code, boolean p) {
		this.examCode = code;
		
		
		this.isPaid = false;
		this.correctAnswers = 0;
		this.passed = false;
		this.canAttend = false;
		this.lastAttemptedQstnIndex = 0;
		this.timerText = null;
		
		this.questionMap = null;
		
		this.results =null;
		
		this.isPaid = p;
		if(this.isPaid)
			this.canAttend = false;
	}
	
	
	/**
	 * Results and the map are sized to the question count.
	 */
	public void setQuestions(JSONArray arr) {
		try {
			int[] qArray = new int[arr.length()];
			
			for(int i=0;i<arr.length();i++)
				qArray[i] = arr.getInt(i);
			this.questions = qArray;
		}catch(JSONException e) {
			e.printStackTrace();
		}
		
		this.results = new ArrayList<ExamResult>(questions.length);
		this.questionMap = new HashMap<Integer,Question>(questions.length);
		
	}
	
	/**
	 * The timer is cancelled but the reference is kept, so a later startTimer cancels it again
	 * harmlessly.
	 */
	public void reset() {
		this.correctAnswers = 0;
		this.passed = false;
		this.lastAttemptedQstnIndex = 0;
		this.timerText = null;
		if(this.timer != null)
			this.timer.cancel();
		if(this.results != null)
			this.results.clear();
		if(this.questionMap != null)
			this.questionMap.clear();
		this.questions = null;
		this.timeForTest = 0;
		this.mExamNumber = 0;
		mRemMinute = 0;
		mRemSeconds = 0;
		
		
	}
	
	public void setCanAttend(boolean a) {
		this.canAttend = a;
	}
	
	public boolean isCanAttend() {
		return this.canAttend;
	}
	
	public int getExamCode() {
		return this.examCode;
	}
	
	public int[] getQuestions() {
		return this.questions;
	}
	
	/**
	 * Example: with 10 questions and the cursor at 10, this is false.
	 */
	public boolean hasNext() {
		return (this.questions.length > 0) && (this.questions.length - this.lastAttemptedQstnIndex) > 0;
	}
	
	/**
	 * Call only while hasNext is true, or the array index throws. Returns null if no Question was
	 * added for that id.
	 */
	public Question getNextQuestion() {
		int questionID = questions[this.lastAttemptedQstnIndex];
		this.lastAttemptedQstnIndex++;
		
		return this.questionMap.get(questionID);
	}
	
	/**
	 * Shares the cursor with getNextQuestion, so mixing the two skips ids.
	 */
	public int getNext() {
		int qNumber = this.questions[this.lastAttemptedQstnIndex];
		this.lastAttemptedQstnIndex++;
		
		return qNumber;
	}
	
	public boolean isPaid() {
		return this.isPaid;
	}

	public void setPaid(boolean p) {
		this.isPaid = p;
		if(this.isPaid)
			this.canAttend = false;
	}
	
	public int getNoOfQuestions() {
		return this.questions.length;
	}
	
	public void addQuestion(Question q) {
		this.questionMap.put(q.getQuestionId(), q);
	}
	
	public Question getQuestion(int questionId) {
		return this.questionMap.get(questionId);
	}
	
	public void setExamNumber(int e) {
		this.mExamNumber =e;
	}
	
	public int getExamNumber() {
		return this.mExamNumber;
	}
	
	public void setTimeForTest(int t) {
		this.timeForTest = t;
	}
	
	public int getTimeForTest() {
		return this.timeForTest;
	}
	
	public int getRemainingQuestions() {
		return this.questions.length - this.lastAttemptedQstnIndex;
	}
	
	public void setTimerText(TextView textView) {
		this.timerText = textView;
	}
	
	public int getRemainingMinutes() {
		return this.mRemMinute;
	}
	
	public int getRemainigSeconds() {
		return this.mRemSeconds;
	}
	
	public void setCorrectAnswers(int a) {
		this.correctAnswers = a;
	}
	
	public int getCorrectAnswers() {
		return this.correctAnswers;
	}
	
	public void setPassed(boolean p) {
		this.passed = p;
	}
	
	public boolean isPassed() {
		return this.passed;
	}
	
	/**
	 * The timer is built on the UI thread so its callbacks arrive there and can touch the
	 * TextView. It replaces the exam's earlier timer, which is cancelled.
	 */
	public void startTimer(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Minutes to milliseconds: 20 minutes gives 1,200,000 ms, ticking once per second.
				int maxTime = Exam.this.timeForTest*60*1000;
				if(timer != null)
					timer.cancel();
				timer = new CountDownTimer(maxTime, 1000) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						// Example: 125,400 ms left gives tSec 125, so 2 minutes and 5 seconds.
						int tSec = ((int) millisUntilFinished)/1000;
						mRemMinute = tSec/60;
						mRemSeconds = tSec%60;
						
						if(timerText != null)
							timerText.setText(String.format(activity.getString(R.string.remTime), mRemMinute, mRemSeconds));
						
					}
					
					@Override
					public void onFinish() {
						// Zeroing both makes isExamOver report true once time runs out.
						mRemMinute = 0;
						mRemSeconds = 0;
						
						if(timerText != null)
							timerText.setText("done!");
						
					}
				};
				
				timer.start();
			}
		});
	}
	
	/**
	 * Also over as soon as no question remains, whatever the time.
	 */
	public boolean isExamOver() {
		// time is up only when both minutes and seconds have run out
		return (this.getRemainingQuestions()<=0) || ((this.mRemMinute <=0) 
				&& ( this.mRemSeconds <=0));
	}
	
	public void addResult(ExamResult result) {
		this.results.add(result);
	}
	
	public ArrayList<ExamResult> getResults() {
		return this.results;
	}

}
