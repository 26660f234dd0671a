/*
 * Shows a vertical list of read courses fetched through ServiceLauncher. onCreateView shows the
 * back-key dialog, starts the request with a receiver built on WeakRefResultReceiver that passes
 * the fragment into handleResult, and stores the inflated view. On a 200 result, handleResult
 * closes the dialog, parses the JSON body's data array into Caption objects with Gson, and sets a
 * ReadCourseAdapter on the RecyclerView found in that stored view.
 */
package com.selvirel.view.courses;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selvirel.R;
import com.selvirel.adapter.ReadCourseAdapter;
import com.selvirel.entity.Caption;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.view.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadCourselistFragment extends BaseFragment {

    /**
     * The view from this fragment's most recent onCreateView; the receiver fills the list in it.
     */
    private View fragmentView;

    /**
     * The fragment reaches handleResult as its first argument.
     */
    private static class ReadcoursedataReceiver extends WeakRefResultReceiver<ReadCourselistFragment> {

        public ReadcoursedataReceiver(final ReadCourselistFragment fragment, final Handler handler) {
            super(fragment, handler);
        }

        @Override
        protected void handleResult(final ReadCourselistFragment fragment, int resultCode, Bundle resultData) {
            // Any other code, or missing data, leaves the back-key dialog showing and no adapter
            // on the list.
            if (resultData == null || resultCode != 200) {
                return;
            }
            fragment.dismissBackKeyDialog();

            // The JSON body arrives in the result bundle under this key.
            String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");

            Log.d("ReadCourselistFragment", "result:" + result);

            // Filled in array order; a JSONException stops the loop, and the captions parsed
            // before it are still shown.
            List<Caption> lessons = new ArrayList<>();
            try {
                JSONObject lessonObject = new JSONObject(result);

                JSONArray array = lessonObject.getJSONArray("data");

                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject lesson = array.getJSONObject(i);
                    // Each element is serialized back to a string and handed to Gson, so the field
                    // mapping follows the Caption class.
                    Caption caption = new Gson().fromJson(lesson.toString(), Caption.class);
                    lessons.add(caption);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Uses the view that onCreateView stored, and builds a new layout manager and adapter
            // on every accepted result.
            RecyclerView recyclerView = fragment.fragmentView.findViewById(R.id.fragment_read_courselist_recycleview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            ReadCourseAdapter adapter = new ReadCourseAdapter();
            adapter.lessons = lessons;
            recyclerView.setAdapter(adapter);
        }
    }

    public static ReadCourselistFragment newInstance() {
        return new ReadCourselistFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows the dialog that handleResult closes on a 200 result.
        initBackKeyDialog();
        // new Handler() binds to the looper of the thread running onCreateView.
        ServiceLauncher.getReadCoursesPkgAllInfo(this.getActivity(),
                "http://courses.example/ishome/rs.php?t=1&o=index&c=list",
                new ReadcoursedataReceiver(this, new Handler()));
        // Stored for the receiver, which looks up the RecyclerView in it.
        return fragmentView = inflater.inflate(R.layout.fragment_read_courselist, container, false);
    }
}
