/*
 * Shows one exam question at a time, with its text, an optional sign image, an audio clip played
 * on touch and a single-choice answer list, and moves the exam forward from the next button. The
 * current Exam comes from the ApplicantDetails singleton and is shared with the background tasks.
 * SaveResultTask posts the chosen answer while GetQuestionTask fetches the next question and hands
 * it to populate. Once the exam is over, FinishExamTask posts the last answer and opens the finish
 * screen. The question field holds the question on screen and is replaced by populate.
 */
package com.cytenia.drivingapp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.bean.Exam;
import com.cytenia.drivingapp.bean.Question;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDetailActivity extends CommonAppCompatActivity {

	private Question question = null;
	private View mProgressView = null;
	private AsyncTask<Question, Integer, Question> mImageTask = null;
	private AsyncTask<Exam, Integer, AsyncTaskResult> mAuthTask = null;
	private ListView mAnswerListView = null;
	private AnswerListAdapter listAdapter = null;
	private DrawerLayout drawer = null;
	private Button nextbutton = null;
	/**
	 * Decoded sign image of the question on screen, recycled before the next one is decoded.
	 */
	private Bitmap signBitMap = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressView = findViewById(R.id.progress_overlay);
		// The first question arrives serialized in the starting intent under QUESTION; later ones
		// come from GetQuestionTask.
		question = (Question)getIntent().getSerializableExtra("QUESTION");
		nextbutton = (Button) findViewById(R.id.nextButton);
		mAnswerListView = (ListView)findViewById(R.id.ansList);
		// Keeps the answer buttons inside each row from taking focus, so a tap on a row reaches
		// the item click listener.
		mAnswerListView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);

		listAdapter = new AnswerListAdapter(this, R.layout.answer_item);
		mAnswerListView.setAdapter(listAdapter);
		mAnswerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				nextbutton.setBackgroundResource(R.drawable.next_btn_sel_shape);
				// Clears every answer and then selects the tapped one, so exactly one stays
				// selected. The loop relies on the adapter rows lining up with question's answers,
				// which populate fills from getAnswerList. Redrawing makes getView recolor the
				// rows.
				final int noOfAnswers = listAdapter.getCount();
				for (int i = 0; i < noOfAnswers; ++i) {
					question.getAnswer(i).setSelected(false);
				}
				final Question.Answer answer = listAdapter.getItem(position);
				answer.setSelected(true);
				mAnswerListView.invalidateViews();
			}
		});
		nextbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (question.hasSelectedAnswer()) {
					final Exam selectedExam = ApplicantDetails.INSTANCE.getCurrentExam();
					// When the exam is over, the answer goes with the finish request; otherwise
					// two tasks started together save the answer and fetch the next question.
					if(selectedExam.isExamOver()){
						FinishExamTask saveTask = new FinishExamTask(selectedExam, question);
						saveTask.execute(selectedExam);
					}
					else{
						// The task builds its JSON in its constructor, so it captures this
						// question's answer before GetQuestionTask replaces the question field.
						SaveResultTask saveTask = new SaveResultTask(selectedExam, question);
						mAuthTask = new GetQuestionTask();
						mAuthTask.execute(selectedExam);
						saveTask.execute();
					}
				}
				else {
					AlertDialog alertDialog = new AlertDialog.Builder(QuestionDetailActivity.this).create();
					alertDialog.setTitle(getString(R.string.menu_exam));
					alertDialog.setMessage(getString(R.string.question_error_select));
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					alertDialog.show();
				}
			}
		});

		View v = findViewById(R.id.questionLayout);
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				// A press anywhere in the question layout plays the clip if the question has one;
				// returning false leaves the touch unconsumed.
				case MotionEvent.ACTION_DOWN:
					if (question.hasAudio()) {
						playSound();
						break;
					}
				}
				return false;
			}
		});
		populate(question);
	}

	@Override
	public int getLayoutRes() {
		return R.layout.activity_question_detail;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; otherwise it asks before leaving, and Yes restarts by
		// opening the exam screen.
		final DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.menu_exam));
			alertDialog.setMessage(getString(R.string.exam_error_restart));
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intentMain = new Intent(QuestionDetailActivity.this, ExamActivity.class);
						startActivity(intentMain);
						dialog.dismiss();
					}
				});
			alertDialog.show();
		}
	}

	private void playSound() {
		// The clip is streamed from the question endpoint with action audio and this question's
		// id.
		JSONObject json = new JSONObject();
		try {
			json.put("action", "audio");
			json.put("id", question.getQuestionId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = ConnectionUtils.createGETUrl(ConnectionUtils.QUESTION_URL, json);
		Uri audiUri = Uri.parse(url);
		MediaPlayer player = MediaPlayer.create(this, audiUri);
		// create() returns null when the audio cannot be loaded; a player is released when done
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	private void populate(final Question result) {
		question = result;
		TextView title = (TextView)findViewById(R.id.questionTitle);
		title.setText(question.getBody());
		// Title, image, answers and counter are all refreshed, since the same activity shows each
		// new question.
		setSignImage();

		listAdapter.clear();
		listAdapter.addAll(question.getAnswerList());
		mAnswerListView.invalidateViews();

		final Exam exam = ApplicantDetails.INSTANCE.getCurrentExam();
		TextView timerText = (TextView)findViewById(R.id.timerText);
		// Points the exam timer at this screen's text view.
		exam.setTimerText(timerText);

		TextView numText = (TextView)findViewById(R.id.NumText);
		numText.setText(String.format(getString(R.string.NoOfQuestions), exam.getRemainingQuestions()));
		// Resets the button to its inactive look until an answer is tapped; when no questions
		// remain, it loses its icons and reads Finish.
		nextbutton.setBackgroundResource(R.drawable.next_button_shape);
		if(exam.getRemainingQuestions()==0){
			nextbutton.setCompoundDrawables(null, null, null, null);
			nextbutton.setText(getString(R.string.finish));
		}
	}

	private void setSignImage() {
		ImageView questionSign = (ImageView)findViewById(R.id.questionSign);
		// Hidden first, so a question without an image, or whose image bytes are missing, shows no
		// stale sign.
		questionSign.setVisibility(View.GONE);
		if (question.hasImage()) {
			if (signBitMap != null) {
				signBitMap.recycle();
				signBitMap = null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 decodes a quarter of each side, so an 800 by 600 image becomes
			// 200 by 150, a sixteenth of the pixels.
			options.inSampleSize = 4;
			byte[] imagePart = question.getImagePart();
			// The image may be missing if its download failed
			if (imagePart != null) {
				signBitMap = BitmapFactory.decodeByteArray(imagePart, 0, imagePart.length, options);
				questionSign.setImageBitmap(signBitMap);
				questionSign.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final Exam exam = ApplicantDetails.INSTANCE.getCurrentExam();
		// The timer text is attached only while the screen is visible and detached in onPause; the
		// current exam may be null, so both check it.
		if (exam != null) { exam.setTimerText((TextView)findViewById(R.id.timerText)); }
	}

	@Override
	protected void onPause() {
		final Exam exam = ApplicantDetails.INSTANCE.getCurrentExam();
		if (exam != null) { exam.setTimerText(null); }
		super.onPause();
	}

	private final class AnswerListAdapter extends ArrayAdapter<Question.Answer> {

		public AnswerListAdapter(@NonNull Context context, @LayoutRes int resource) { super(context, resource); }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when one is given and inflates only otherwise.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.answer_item, parent, false);
			}

			Question.Answer item = getItem(position);
			Button button = (Button)convertView.findViewById(R.id.ansButton);
			button.setText(item.getAnswerBody());
			// Selected answers show white text on the selected shape, others black text on the
			// unselected shape.
			button.setTextColor(item.isSelected() ? Color.WHITE : Color.BLACK);
			button.setBackgroundResource(item.isSelected() ? R.drawable.semi_circle_sel_shape : R.drawable.semi_circle_unsel_shape);
			return convertView;
		}
	}

	public class GetQuestionTask extends AsyncTask<Exam, Integer, AsyncTaskResult> {

		@Override
		protected void onPreExecute() {
			// Shows the overlay on the main thread before the fetch starts.
			AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
		}

		@Override
		protected AsyncTaskResult doInBackground(Exam... params) {
			Question question = null;
			Exam selectedExam = params[0];
			// Takes the next question only while the exam runs and records it in the exam. It
			// downloads the image bytes when the question has an image; a failed download is only
			// logged, leaving the question without image bytes.
			if (!selectedExam.isExamOver()) {
				question = selectedExam.getNextQuestion();
				if (question != null) {
					selectedExam.addQuestion(question);
					if (question.hasImage()) {
						JSONObject json = new JSONObject();
						try {
							json.put("action", "image");
							json.put("id", question.getQuestionId());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String url = ConnectionUtils.createGETUrl(ConnectionUtils.QUESTION_URL, json);
						try {
							HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(), url, "GET");
							byte[] imagePart = ConnectionUtils.readFilePart(connection);
							question.setImagePart(imagePart);
						} catch (CommonException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Carries the question, or null when the exam is over or no question is left; no error
			// is set here.
			return new AsyncTaskResult<>(question);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			mAuthTask = null;
			AppUtil.animateView(mProgressView, View.GONE, 0, 200);

			if (result != null) {
				Exception error = result.getError();
				if (error != null) {
					AppUtil.showErrorDialog(QuestionDetailActivity.this, error.getMessage());
				} else if (result.getResult() != null) {
					populate((Question)result.getResult());
				} else {
					Intent passIntent = new Intent(QuestionDetailActivity.this, FinishActivity.class);
					startActivity(passIntent);
				}
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			AppUtil.animateView(mProgressView, View.GONE, 0, 200);
		}
	}

	public class FinishExamTask extends AsyncTask<Exam, Integer, AsyncTaskResult> {

		private JSONObject json = null;

		/**
		 * Builds the finish request now from the remaining time, the chosen and right answer ids,
		 * and the applicant and exam identifiers.
		 */
		FinishExamTask(Exam selectedExam, Question q) {
			json = new JSONObject();
			try {
				json.put("action", "Finish");
				json.put("minute", selectedExam.getRemainingMinutes());
				json.put("second", selectedExam.getRemainigSeconds());
				json.put("actAnsId", q.getSelectedAnswerId());
				json.put("rigAnsId", q.getRightAnswerId());
				json.put("questionId", q.getQuestionId());
				json.put("applicantId", ApplicantDetails.INSTANCE.getUserId());
				json.put("ExamNumber", selectedExam.getExamNumber());
				json.put("EXAM_CODE", selectedExam.getExamCode());
			} catch (JSONException e) { e.printStackTrace(); }
		}

		@Override
		protected AsyncTaskResult doInBackground(Exam... params) {
			final Exam selectedExam = params[0];
			try {
				HttpURLConnection connection = ConnectionUtils.getConnection(getBaseContext(), ConnectionUtils.EXAM_URL, "POST");
				ConnectionUtils.post(getBaseContext(), connection, json);
				final JSONObject result = ConnectionUtils.read(getBaseContext(), connection);
				// If the reply has a PASS flag, it is stored on the shared exam.
				if (result != null && result.has("PASS")) {
					selectedExam.setPassed(result.getBoolean("PASS"));
				}
			} catch (CommonException e) {
				return new AsyncTaskResult<>(e);
			} catch (JSONException e) {
				// A bad PASS value is wrapped as a CommonException, so onPostExecute shows it like
				// a network error.
				return new AsyncTaskResult<>(new CommonException(e.getMessage()));
			}
			return new AsyncTaskResult<>(true);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			mAuthTask = null;
			if (result != null) {
				Exception error = result.getError();
				if (error == null) {
					// Success carries true, which opens the finish screen.
					Boolean isDone = (Boolean)result.getResult();
					if(isDone == true){
						Intent passIntent = new Intent(QuestionDetailActivity.this, FinishActivity.class);
						startActivity(passIntent);
					}
				} else {
					AppUtil.showErrorDialog(QuestionDetailActivity.this, error.getMessage());
				}
			}
		}
	}

	public class SaveResultTask extends AsyncTask<Void, Integer, AsyncTaskResult> {

		private JSONObject json = null;

		/**
		 * Builds the same request as FinishExamTask but with action Next.
		 */
		SaveResultTask(Exam selectedExam, Question q)
		{
			json = new JSONObject();
			try {
				json.put("action","Next");
				json.put("minute",selectedExam.getRemainingMinutes());
				json.put("second",selectedExam.getRemainigSeconds());
				json.put("actAnsId",q.getSelectedAnswerId());
				json.put("rigAnsId",q.getRightAnswerId());
				json.put("questionId",q.getQuestionId());
				json.put("applicantId",ApplicantDetails.INSTANCE.getUserId());
				json.put("ExamNumber",selectedExam.getExamNumber());
				json.put("EXAM_CODE",selectedExam.getExamCode());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected AsyncTaskResult doInBackground(Void... params) {

			HttpURLConnection connection = null;
			try {
				connection = ConnectionUtils.getConnection(getBaseContext(), ConnectionUtils.EXAM_URL, "POST");
				ConnectionUtils.post(getBaseContext(), connection, json);
				// The reply is read and dropped; on success the task returns false, which
				// onPostExecute never reads.
				ConnectionUtils.read(getBaseContext(), connection);
			} catch (CommonException e) {
				return new AsyncTaskResult<>(e);
			}
			return new AsyncTaskResult<>(false);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			// Only errors are shown; a successful save is silent.
			if (result.getError() != null) {
				AppUtil.showErrorDialog(QuestionDetailActivity.this, result.getError().getMessage());
			}
		}
	}
}
