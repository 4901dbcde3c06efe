package com.cytenia.drivingapp.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.bean.Exam;
import com.cytenia.drivingapp.bean.Question;

import java.util.Arrays;

/**
 * This Fragment represents the list of all the exam groups (questions related
 * to certain traffic signs). Selecting a group from the options notifies
 * the host Activity.
 *
 */
public class GroupFragment extends Fragment {
    private static final String ARG_GROUP_TYPES = "PARAM1";
    private static final String ARG_GROUP_NAMES = "PARAM2";
    private OnGroupSelectionListener mCallback;

    private String[] groupNames =   null;   // Name list of all the exam groups.
    private int[] groupTypes = null;        // IDs of the exam groups
    private AsyncTask<Exam, Integer, Question> mAuthTask;
    private GridView mGridview;

    public static GroupFragment newInstance(int[] groupTypes, String[] groupNames) {
        GroupFragment fragment = new GroupFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARG_GROUP_TYPES, groupTypes);
        args.putStringArray(ARG_GROUP_NAMES, groupNames);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupTypes = args.getIntArray(ARG_GROUP_TYPES);
            groupNames = args.getStringArray(ARG_GROUP_NAMES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        mGridview = (GridView) view.findViewById(R.id.group_grid_view);
        ArrayAdapter<String> arrayAdapter = new GroupListAdapter(getContext(), R.layout.grp_item_layout);
        mGridview.setAdapter(arrayAdapter);
        // Throws NullPointerException if no arguments were given, because groupNames stays null.
        arrayAdapter.addAll(Arrays.asList(groupNames));

        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes both groupTypes and groupNames, so the two arrays passed to
                // newInstance must be the same length and in the same order.
                int groupId = groupTypes[position];
                mCallback.onGroupSeleced(position, groupId);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        mCallback = (OnGroupSelectionListener) context;
    }

    /**
     * Adapter to populate the names of the exam groups with a text in grid view.
     */
    public final class GroupListAdapter extends ArrayAdapter<String> {
        public GroupListAdapter(@NonNull Context context, @LayoutRes int resource) {
            super(context, resource);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when the grid offers one and inflates a new row only when it
            // does not.
            if (convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grp_item_layout, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.grp_name_text);
            // Reads from the outer groupNames array rather than getItem, so the adapter contents
            // and the array must stay in step.
            textView.setText(groupNames[position]);
            return convertView;
        }
    }

    public interface OnGroupSelectionListener {
        // This one will be fired when the user selects a particular exam group(Marked by position and group id)
        void onGroupSeleced(int position, int groupId);
    }
}
