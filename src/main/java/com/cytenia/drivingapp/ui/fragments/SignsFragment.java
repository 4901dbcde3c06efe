/*
 * Lists the sign questions of one group in a two-column grid, each row showing its answer text and
 * a sign image. onCreateView starts GetQuestionAnswersTask, which fetches the group's questions
 * from the server in the background and on success installs a SignListAdapter. Binding a row whose
 * question has no image bytes starts a GetImageTask that downloads them into the Question and then
 * notifies that row, so the next bind decodes and shows the bitmap. Running image tasks are kept
 * in imageLoaderTasks for cancelRunningTasks, and decoded bitmaps are tracked by the adapter and
 * recycled in onDestroyView.
 */
package com.cytenia.drivingapp.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.bean.Question;
import com.cytenia.drivingapp.utils.AppUtil;
import com.cytenia.drivingapp.utils.AsyncTaskResult;
import com.cytenia.drivingapp.utils.CommonException;
import com.cytenia.drivingapp.utils.ConnectionUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen represents questions to the sign image relating to a particular group Id
 * e.g General signs. When the user choose to open a trial, this Fragment would get aware
 * of the group id and fetch the exam questions from the backend server. Once the exam set is
 * available, the images would be asynchronously downloaded and populated in the exam set.
 *
 */
public class SignsFragment extends Fragment {

    // Helpers to identify the current screen. e.g general signs, stop sign etc.
    private static final String ARG_GROUP_TYPE = "group_type";
    /**
     * Keys for the group type and group name passed through the argument bundle.
     */
    private static final String ARG_GROUP_NAME = "group_name";

    // Current Group type
    private int grouptype   =   1;

    private RecyclerView mRecyclerView;      // Holds all the exam questions for a particular exam or group Type
    /**
     * Number of columns in the grid of sign rows.
     */
    private static final int COLUMN_COUNT = 2;
    private String groupName = null;     // Current group Name. e.g General signs etc.
    /**
     * Static, so one flag is shared by every instance; onCreateView sets it, cancelRunningTasks
     * clears it, and GetImageTask checks it before opening a connection.
     */
    private static boolean mIsUserVisible = false;
    /**
     * Looked up in the activity's layout rather than the fragment's own view.
     */
    private View mProgressView;
    /**
     * Context of the list, used for server connections, error dialogs and logout from the worker
     * tasks.
     */
    private Context mainContext = null;
    /**
     * Created by the SignListAdapter constructor, so it stays null until a question list arrives;
     * each image task is added when started and removed when it finishes or is cancelled.
     */
    private List<AsyncTask> imageLoaderTasks = null;

    /**
     * Creates a SignsFragment for the given group type and group name.
     */
    public static SignsFragment newInstance(int type, String name) {
        SignsFragment fragment = new SignsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GROUP_TYPE, type);
        args.putString(ARG_GROUP_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each new question list gets a fresh adapter, which also resets the bitmap list and the image
     * task list.
     */
    private void refreshScreen(List<Question> questions) {
        mRecyclerView.setAdapter(new SignListAdapter(questions));
    }

    private void refreshImage(Question question) {
        // Notifies the row whose position was stored during binding, so it is rebound and
        // setSignImage now finds the downloaded bytes.
        mRecyclerView.getAdapter().notifyItemChanged(question.getPosition(), question);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments the group type stays 1 and the group name stays null.
            grouptype = args.getInt(ARG_GROUP_TYPE);
            groupName = args.getString(ARG_GROUP_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The overlay belongs to the host activity, so it is reachable only once the fragment is
        // attached.
        mProgressView = getActivity().findViewById(R.id.progress_overlay);
        mIsUserVisible = true;
        View view = inflater.inflate(R.layout.fragment_sign_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            mRecyclerView = (RecyclerView) view;
        } else {
            mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        }
        mainContext = mRecyclerView.getContext();
        mRecyclerView.setLayoutManager(new GridLayoutManager(mainContext, COLUMN_COUNT));
        // The question request starts once mainContext and mRecyclerView are set, as it uses both.
        new GetQuestionAnswersTask().execute();

        TextView textView = (TextView) view.findViewById(R.id.group_name_title);
        textView.setText(groupName);
        return view;
    }

    /**
     * Clears the visibility flag first, so image tasks that have not yet connected return without
     * a request, then cancels every tracked task with interruption; each cancelled task removes
     * itself later in onCancelled.
     */
    public void cancelRunningTasks() {
        mIsUserVisible    =   false;
        System.out.println("cancelRunningTasks called *********************");
        if (imageLoaderTasks != null) {
            for (int i= imageLoaderTasks.size()-  1; i >= 0; i--) {
                AsyncTask task = imageLoaderTasks.get(i);
                if (task != null) {
                    task.cancel(true);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The adapter is null when no question list ever arrived, and then there are no bitmaps to
        // recycle.
        if (mRecyclerView.getAdapter() != null) {
            ((SignListAdapter) mRecyclerView.getAdapter()).recycle();
        }
        super.onDestroyView();
    }

    /**
     * Worker task that fetches the exam questions from the server and render it.
     */
    private final class GetQuestionAnswersTask extends AsyncTask<Void, Integer, AsyncTaskResult> {

        @Override
        protected void onPreExecute() {
            // Shows the progress overlay while the question request runs.
            AppUtil.animateView(mProgressView, View.VISIBLE, 0.4f, 200);
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... params) {
            // A failure while building the parameters is only printed, and the request still goes
            // out with whatever keys were added.
            JSONObject json = new JSONObject();
            try {
                json.put("action", "GROUP_QUESTIONS");
                json.put("applicant_id", ApplicantDetails.INSTANCE.getUserId());
                json.put("group_type", grouptype);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<Question> result = null;
            // The JSON parameters are encoded into a GET URL on the question endpoint.
            String url = ConnectionUtils.createGETUrl(ConnectionUtils.QUESTION_URL, json);
            HttpURLConnection con;
            try {
                con = ConnectionUtils.getConnection(mainContext, url, "GET");
                JSONObject jsonObj = ConnectionUtils.read(mainContext, con);
                // A null response leaves result null, so onPostExecute neither refreshes the list
                // nor shows an error.
                if (jsonObj != null) {
                    // Each element gives only a question id and its answer text; images are
                    // fetched per question later by GetImageTask.
                    JSONArray identifiedQuestions = jsonObj.getJSONArray("QUESTION_ANSWERS");
                    int questionCount = identifiedQuestions.length();
                    result = new ArrayList<>(questionCount);
                    for (int i=0; i < questionCount; i++) {
                        JSONObject resObj = identifiedQuestions.getJSONObject(i);
                        Question q = new Question(resObj.getInt("QUESTION_ID"));
                        q.setAnswer(resObj.getString("ANSWER"));
                        result.add(q);
                    }
                }
            } catch (CommonException e) {
                e.printStackTrace();
                // Errors are wrapped in the result and handed to onPostExecute, which runs on the
                // main thread and can show dialogs.
                return new AsyncTaskResult<Question>(e);
            } catch (JSONException e) {
                e.printStackTrace();
                // JSON parse errors are turned into a CommonException, so onPostExecute has a
                // single error path.
                return new AsyncTaskResult<Question>(new CommonException(e.getMessage()));
            }
            return new AsyncTaskResult<>(result);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            // The overlay is hidden whether the request succeeded or failed.
            AppUtil.animateView(mProgressView, View.GONE, 0, 200);
            if (result != null) {
                CommonException error = result.getError();
                if (error != null) {
                    // An invalid application id logs the user out instead of showing a dialog.
                    if (error.getErrorCode() == CommonException.INVALID_APPLICATION_ID) {
                        AppUtil.logout(mainContext);
                    } else {
                        AppUtil.showErrorDialog(mainContext, error.getMessage());
                    }
                } else if (result.getResult() != null) {
                    refreshScreen((List<Question>) result.getResult());
                }
            }
        }
    }

    /**
     * Worker thread to fetch the image in background
     */
    private final class GetImageTask extends AsyncTask<Question, Integer, Question> {

        @Override
        protected Question doInBackground(Question... params) {
            // Each task handles exactly one question, passed as the first parameter.
            Question question = params[0];
            JSONObject json = new JSONObject();
            try {
                json.put("action", "image");
                json.put("id", question.getQuestionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // After cancelRunningTasks clears the flag, any task reaching this point returns null
            // without a network call.
            if (mIsUserVisible) {
                String url = ConnectionUtils.createGETUrl(ConnectionUtils.QUESTION_URL, json);
                HttpURLConnection con;
                System.out.println("GetImageTask url mIsUserVisible is  " + mIsUserVisible);
                try {
                    con = ConnectionUtils.getConnection(mainContext, url, "GET");
                    // Null bytes mean no image, so the task returns null and the row keeps its
                    // image hidden.
                    byte[] imagePart = ConnectionUtils.readFilePart(con);
                    if (imagePart != null) {
                        question.setImagePart(imagePart);
                        return question;
                    }
                } catch (CommonException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Question result) {
            // Only a question that actually received bytes causes a row refresh.
            if (result != null && result.getImagePart() != null) {
                refreshImage(result);
            }
            // The task removes itself from the tracking list whether or not it got an image.
            imageLoaderTasks.remove(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onCancelled runs instead of onPostExecute for a cancelled task, so the task must
            // also remove itself here.
            imageLoaderTasks.remove(this);
        }
    }

    /**
     * The Adapter used to represent the exam question view that
     * holds a text content and its equivalent image
     */
    private final class SignListAdapter extends RecyclerView.Adapter<SignListAdapter.ViewHolder> {
        /**
         * Questions in display order; positions in this list are the row positions.
         */
        private final List<Question> mValues;
        /**
         * Bitmaps decoded for rows and not yet recycled, released together by recycle().
         */
        private List<Bitmap> bitMapsToRecycle = null;

        public SignListAdapter(List<Question> items) {
            mValues = items;
            bitMapsToRecycle = new ArrayList<>(items.size());
            // The adapter replaces the fragment's task list, so tasks from an earlier list are no
            // longer tracked.
            imageLoaderTasks = new ArrayList<>(items.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_sign_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Question question = mValues.get(position);
            // Stores the row position in the question so refreshImage can notify that row once its
            // image arrives.
            question.setPosition(position);
            holder.mQuestionText.setText(question.getAnswer());
            setSignImage(holder, question);
        }

        private void setSignImage(ViewHolder holder, Question question) {
            // Hides the image until a decoded bitmap is set, so a reused row does not show another
            // question's sign.
            holder.mContentView.setVisibility(View.GONE);
            // A missing image starts a download, and the row is refreshed through refreshImage
            // when it finishes; nothing new is started while the activity is finishing, and the
            // row then stays without an image.
            if (question.getImagePart() == null && !getActivity().isFinishing()) {
                GetImageTask imageTask = new GetImageTask();
                imageLoaderTasks.add(imageTask);
                imageTask.execute(question);
            } else if (question.getImagePart() != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes at a quarter of the width and height, so a 400x400
                // image becomes 100x100, one sixteenth of the pixels.
                options.inSampleSize = 4;
                byte[] imagePart = question.getImagePart();
                // Every bind decodes a fresh bitmap; a rebound row recycles the one it showed
                // before, so the recycle list holds at most one bitmap a row.
                Bitmap signBitMap =  BitmapFactory.decodeByteArray(imagePart, 0, imagePart.length, options);
                // The view's tag holds the bitmap this holder currently shows.
                Bitmap shownBitMap = (Bitmap) holder.mContentView.getTag();
                // The new bitmap is set before the old one is recycled, so the view never draws a
                // recycled bitmap.
                holder.mContentView.setImageBitmap(signBitMap);
                holder.mContentView.setTag(signBitMap);
                if (shownBitMap != null) {
                    bitMapsToRecycle.remove(shownBitMap);
                    shownBitMap.recycle();
                }
                holder.hasBitMap = true;
                bitMapsToRecycle.add(signBitMap);
                holder.mContentView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Recycles every tracked bitmap, removing each from the list as it goes.
         */
        public void recycle() {
            for (int i= bitMapsToRecycle.size()-  1; i >= 0; i--) {
                Bitmap bitMap = bitMapsToRecycle.remove(i);
                if (bitMap != null) {
                    bitMap.recycle();
                }
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds the answer text view and the sign image view of one grid row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mQuestionText;
            public final ImageView mContentView;
            public boolean hasBitMap    =   false;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mQuestionText = (TextView) view.findViewById(R.id.answer);
                mContentView = (ImageView) view.findViewById(R.id.questionSign);
            }
            @Override
            public String toString() {
                // Adds the answer text to the default description, which makes rows easy to tell
                // apart in logs.
                return super.toString() + " '" + mQuestionText.getText() + "'";
            }
        }
    }
}
