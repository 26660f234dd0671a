/*
 * Lists spoken course packages and opens CoursesListActivity for the one tapped. onCreateView
 * inflates and stores rootView first, shows the back-key dialog, then requests the package list
 * with a receiver built on WeakRefResultReceiver. On a 200 result, handleResult closes the dialog,
 * replaces courses with the SpokenCourse objects Gson parses from the JSON data array, and binds
 * them to a RecyclerAdapter. A tap starts CoursesListActivity with that course's id and name.
 */
package com.selvirel.view.courses;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selvirel.R;
import com.selvirel.activity.CoursesListActivity;
import com.selvirel.adapter.RecyclerAdapter;
import com.selvirel.entity.SpokenCourse;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.view.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpokenCoursesFragment extends BaseFragment {

    /**
     * Set in onCreateView before the request starts; the receiver finds the RecyclerView in it.
     */
    public View rootView;
    /**
     * Null until the first 200 result; each such result replaces it with a new list, which the
     * adapter and the click listener share.
     */
    public List<SpokenCourse> courses;

    private static class oralcpkgDataReceiver extends WeakRefResultReceiver<SpokenCoursesFragment> {

        public oralcpkgDataReceiver(final SpokenCoursesFragment fragment, final Handler handler) {
            super(fragment, handler);
        }

        @Override
        protected void handleResult(final SpokenCoursesFragment fragment, final int resultCode, final Bundle resultData) {
            // Other codes, or missing data, leave the dialog showing and no adapter set.
            if (resultData == null || resultCode != 200) {
                return;
            }

            fragment.dismissBackKeyDialog();

            String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");

            SelvirelLog.debug("SpokenCoursesFragment", "oralcourses_pkg result:" + result);

            // A fresh list for each result, so a repeated response does not add to the old
            // courses.
            fragment.courses = new ArrayList<>();

            // A JSONException stops at the failing element; the courses parsed before it are still
            // bound and clickable.
            try {
                JSONObject coursesObject = new JSONObject(result);

                JSONArray array = coursesObject.getJSONArray("data");

                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject lesson = array.getJSONObject(i);
                    SpokenCourse course = new Gson().fromJson(lesson.toString(), SpokenCourse.class);
                    fragment.courses.add(course);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            RecyclerView recyclerView = fragment.rootView.findViewById(R.id.fragment_spoken_courses_recycleview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            RecyclerAdapter adapter = new RecyclerAdapter();
            adapter.items = fragment.courses;
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new RecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // position indexes fragment.courses, the same list handed to the adapter as
                    // items, so each row maps to its course.
                    SpokenCourse spokenCourse = fragment.courses.get(position);
                    Intent intent = new Intent(fragment.getActivity(), CoursesListActivity.class);
                    // The target activity receives the course id and name under these two extra
                    // keys.
                    intent.putExtra("COURSESID", spokenCourse.getCourseId());
                    intent.putExtra("COURSESNAME", spokenCourse.getCourseName());
                    fragment.startActivity(intent);
                }
            });

        }
    }

    public static SpokenCoursesFragment newInstance() {
        return new SpokenCoursesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the request, so rootView exists when the result is handled.
        rootView = inflater.inflate(R.layout.fragment_spoken_courses, container, false);
        initBackKeyDialog();
        // The receiver's Handler is bound to the looper of the thread running onCreateView.
        ServiceLauncher.getOralCoursePkgInfo(this.getActivity(),
                "http://courses.example/ishome/rs.php?t=0&o=index&c=list",
                new oralcpkgDataReceiver(this, new Handler()));
        return rootView;
    }
}
