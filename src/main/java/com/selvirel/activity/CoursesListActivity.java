/*
 * Lists the courses of one index in a three-column grid and opens CourseInfoActivity for a tapped
 * course. onCreate reads COURSESID and COURSESNAME, shows the blocking dialog and starts the
 * request; oralcoursesdataReceiver hides the dialog, parses the JSON reply's data array into
 * Course2 objects and builds the RecyclerView. The list in courses is shared by the adapter and
 * the click listener, and its COURSEID and COURSENAME extras are the keys CourseInfoActivity
 * reads.
 */
package com.selvirel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selvirel.R;
import com.selvirel.adapter.CoursesListAdapter;
import com.selvirel.entity.Course2;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.WeakRefResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 课程列表页面
 */

public class CoursesListActivity extends BaseActivity {

    /**
     * Replaced by a new list on each successful reply; null until then.
     */
    private List<Course2> courses;// 课程类

    //课程数据接收器
    private static class oralcoursesdataReceiver extends WeakRefResultReceiver<CoursesListActivity> {

        public oralcoursesdataReceiver(CoursesListActivity activity, Handler uiHandler) {
            super(activity, uiHandler);
        }
        //请求返回后隐藏阻断消息框，成功时解析数据
        @Override
        protected void handleResult(CoursesListActivity activity, int resultCode, Bundle resultData) {
            // Dismissed first, so a null bundle, a non-200 code or a JSON error still hides it.
            activity.dismissBlockingDialog();
            // Returns early on a null bundle or non-200 code.
            if(resultData == null || resultCode != 200){
                return;
            }
            //取得返回结果
            String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
            Log.d("CoursesListActivity","result:"+result);

            // 解析json串
            activity.courses = new ArrayList<Course2>();

            try {
                JSONObject jsonObject = new JSONObject(result);
                // Throws JSONException when data is missing or not an array, which skips the grid
                // setup below.
                JSONArray jsonArray=jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json=jsonArray.getJSONObject(i);
                    //json转成对象
                    Course2 course=new Gson().fromJson(json.toString(), Course2.class);
                    //添加到集合
                    activity.courses.add(course);

                }

                RecyclerView mRecyclerView = activity.findViewById(R.id.activity_courses_list_recycleview);

                // Three spans per row; GridLayoutManager is a LinearLayoutManager, so the vertical
                // orientation set next applies to it.
                LinearLayoutManager layoutManager = new GridLayoutManager(activity, 3);

                layoutManager.setOrientation(OrientationHelper.VERTICAL);

                mRecyclerView.setLayoutManager(layoutManager);

                CoursesListAdapter adapter = new CoursesListAdapter();

                // The adapter gets the same list reference, so positions in its clicks index
                // activity.courses directly.
                adapter.courses=activity.courses;
                mRecyclerView.setAdapter(adapter);

                adapter.setOnItemClickListener(new CoursesListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Course2 courseItem = activity.courses.get(position);

                        Intent intent = new Intent(activity, CourseInfoActivity.class);
                        intent.putExtra("COURSEID", courseItem.getId());
                        intent.putExtra("COURSENAME", courseItem.getName());
                        activity.startActivity(intent);
                    }
                });


            } catch (JSONException e) {
                // On a parse error only the stack trace is printed; the dialog is already hidden
                // and the screen shows no list.
                e.printStackTrace();
            }



        }
    }

    //加载课程
    private void loadCourses(String indexid) {
        String url ="http://data.example/ishome/rs.php?t=0&o=pkg&c=list";
        // The receiver's Handler is created on the thread running onCreate, which is where
        // handleResult then runs.
        ServiceLauncher.getOralCoursesInfo(this,url,indexid,new oralcoursesdataReceiver(this,new Handler()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses_list);
        // COURSESID is sent to the service as the index id; a missing extra gives null.
        String indexid = getIntent().getStringExtra("COURSESID");
        String coursesname = getIntent().getStringExtra("COURSESNAME");
        Log.d("CoursesListActivity","indexid:"+indexid);


        ImageView back=findViewById(R.id.other_title_left);

        TextView title_tv=findViewById(R.id.other_title_center);
        title_tv.setText(coursesname);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Shown before the request so it covers the screen until the reply arrives.
        showBlockingDialog();//显示阻断消息框
        loadCourses(indexid);
    }
}
