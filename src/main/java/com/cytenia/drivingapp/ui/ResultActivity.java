/*
 * Lists the applicant's answers for the current exam, one row per result, showing an optional sign
 * image, the right answer, the given answer and a tick or cross. The rows come from
 * ResultListAdapter, which decodes each sign image at reduced size and keeps every bitmap it
 * decoded. When a row view is reused, the bitmap it showed before is recycled, and finish()
 * recycles whatever is left. Back closes the navigation drawer when it is open and otherwise
 * starts ExamActivity. The content layout is the one returned by getLayoutRes.
 */
package com.cytenia.drivingapp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytenia.drivingapp.ApplicantDetails;
import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.bean.Exam;
import com.cytenia.drivingapp.bean.ExamResult;

import java.util.ArrayList;
import java.util.List;

public class ResultActivity extends CommonAppCompatActivity {

    private ResultListAdapter listAdapter;
    private ListView resultListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up only after the base onCreate, since the layout must already be in
        // place for findViewById to find them.
        super.onCreate(savedInstanceState);
        // The exam's result list backs the adapter directly, so row positions match result
        // indexes.
        Exam currentExam = ApplicantDetails.INSTANCE.getCurrentExam();
        resultListView = (ListView)findViewById(R.id.resultListView);
        // Child views such as the images cannot take focus, which leaves focus and clicks to the
        // rows themselves.
        resultListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        listAdapter = new ResultListAdapter(this, R.layout.answer_item, currentExam.getResults());
        resultListView.setAdapter(listAdapter);
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            final Intent intentMain = new Intent(this, ExamActivity.class);
            startActivity(intentMain);
        }
    }

    @Override
    public void finish() {
        // listAdapter is still null if finish runs before onCreate has built it.
        if(listAdapter != null) {
            // Frees the native pixel memory of every decoded sign before the activity goes away.
            listAdapter.recycle();
        }
        super.finish();
    }

    private final class ResultListAdapter extends ArrayAdapter<ExamResult> {

        // Decoded sign images, released when the activity finishes
        private List<Bitmap> bitMapsToRecycle = null;

        public ResultListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<ExamResult> objects) {
            super(context, resource, objects);
            // Capacity sized to the number of results, since at most one live bitmap per row view
            // is kept.
            bitMapsToRecycle = new ArrayList<>(objects.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null ) {
                convertView = getLayoutInflater().inflate(R.layout.result_item_layout, parent, false);
            }
            final ExamResult item = getItem(position);
            final ImageView questionSign = (ImageView)convertView.findViewById(R.id.signImg);
            // Hidden first so a reused row that showed a sign does not show it for an item without
            // an image.
            questionSign.setVisibility(View.GONE);
            final byte[] imagePart = item.getImagePart();
            Bitmap signBitMap;
            if(imagePart != null){
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Keeps every 8th pixel in each direction, so an 800x640 image decodes to 100x80
                // and uses 1/64 of the memory.
                options.inSampleSize = 8;
                signBitMap = BitmapFactory.decodeByteArray( imagePart, 0, imagePart.length, options );
                // A reused row recycles the bitmap it showed before, so the list holds one a row.
                final Bitmap shownBitMap = (Bitmap) questionSign.getTag();
                questionSign.setImageBitmap(signBitMap);
                // The tag records the bitmap so the next reuse of this view can find and recycle
                // it.
                questionSign.setTag(signBitMap);
                if (shownBitMap != null) {
                    bitMapsToRecycle.remove(shownBitMap);
                    shownBitMap.recycle();
                }
                bitMapsToRecycle.add(signBitMap);
                questionSign.setVisibility(View.VISIBLE);
            }

            final TextView rightAnsView = (TextView)convertView.findViewById(R.id.rightAnsView);
            rightAnsView.setText(item.getRightAns());

            final TextView myAnsView = (TextView)convertView.findViewById(R.id.myAnsView);
            myAnsView.setText(item.getMyAnswer());

            final ImageView imageView = (ImageView) convertView.findViewById(R.id.tickImg);
            imageView.setImageResource(item.isCorrectAnswer() ? R.drawable.right1 : R.drawable.wrong1);

            // Even rows are white and odd rows use the page colour; it is set every time because a
            // reused view keeps its old colour.
            if(position % 2 == 0) {
                convertView.setBackgroundColor(Color.WHITE);
            } else {
                convertView.setBackgroundColor(getColor(R.color.pageBackground));
            }

            return convertView;
        }

        public void recycle() {
            System.out.println("recycling images");
            // Removing from the end keeps the remaining indexes valid and leaves the list empty
            // afterwards; null entries from failed decodes are skipped.
            for (int i = bitMapsToRecycle.size()-1 ; i >= 0 ; i--){
                final Bitmap bitMap = bitMapsToRecycle.remove(i);
                if (bitMap != null) {
                    bitMap.recycle();
                }
            }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_result;
    }
}
