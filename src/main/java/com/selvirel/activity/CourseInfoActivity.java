/*
 * Shows one course package: its image, title, summary and a list of its courses, and opens
 * YHLessonsListActivity for a tapped course. onCreate reads COURSEID and COURSENAME from the
 * intent, sets the title and asks ServiceLauncher for the data; the reply arrives in
 * oralcourseinfodataReceiver, which on code 200 passes the saved XML file path to bindCourseInfo.
 * bindCourseInfo parses it into a Section, fills the views and stores the course list in
 * courseItems, which the adapter and the click listener both read.
 */
package com.selvirel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.CourseBrief;
import com.selvirel.entity.Section;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.XmlParseUtil;
import com.selvirel.util.image.ImageLoaderManager;

import java.util.List;

/**
 * @Description 课程介绍页面
 */

public class CourseInfoActivity extends BaseActivity{

    /**
     * Null until bindCourseInfo stores the parsed list; the adapter reads this field on every call
     * rather than holding its own copy.
     */
    private List<CourseBrief> courseItems;

    private class CourseItemAdapter extends BaseAdapter {

        private Context context;

        public CourseItemAdapter(Context context) {
            this.context = context;
        }
        /**
         * 列表项数量
         */
        @Override
        public int getCount() {
            return courseItems.size();
        }
        /**
         * 获取指定位置的数据
         */
        @Override
        public Object getItem(int position) {
            return courseItems.get(position);
        }
        /**
         * 获得点击Item位置的Id
         */
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so onItemClick's id equals its position.
            return position;
        }
        /**
         * 获取首先显示的Item的View对象，并且根据ListView的滚动一个个的缓存View对象， 以便显示更多的记录
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Inflates and tags a new row only when no recycled view is passed in; a recycled row
            // reuses its ViewHolder.
            if (convertView == null) {
                holder = new ViewHolder();
                // 将指定的布局转换成View对象,赋给之前定义为null的View对象,为列表初始化子视图
                view = LayoutInflater.from(context).inflate(R.layout.course_result_item, null);
                holder.titleView = view.findViewById(R.id.lesson_name_tv);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            //填充数据
            if (courseItems != null && courseItems.size()>0) {
                CourseBrief item = courseItems.get(position);
                String name = item.getName();

                holder.titleView.setText(name);
            }
            return view;
        }

        class ViewHolder {
            // 标题字段
            TextView titleView;
        }
    }

    /**
     * Static, so it keeps no implicit reference to the enclosing activity; the activity is passed
     * to handleResult by WeakRefResultReceiver.
     */
    private static class oralcourseinfodataReceiver extends WeakRefResultReceiver<CourseInfoActivity> {

        public oralcourseinfodataReceiver(CourseInfoActivity activity, Handler uiHandler) {
            super(activity, uiHandler);
        }

        @Override
        protected void handleResult(CourseInfoActivity activity, int resultCode, Bundle resultData) {
            if(resultData != null) {
                // 取得xml数据包的保存地址，后续进行数据解析
                if (200 == resultCode) {
                    String xmlfilepath = resultData.getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
                    Log.d("CourseInfoActivity", "xmlfilepath:"+xmlfilepath);
                    activity.bindCourseInfo(activity, xmlfilepath);
                }
            }
        }
    }

    private void loadCourseInfo(String courseid) {
        String url = "http://data.example/mbservice.php?ac=package&op=courses&f=mobile";
        // The Handler is created on the thread running onCreate, so the result is handled on that
        // thread.
        ServiceLauncher.requestSpeakCourseItem(this, url, courseid, new oralcourseinfodataReceiver(this,new Handler()));
    }
    //课程详情
    private void bindCourseInfo(Context ctx, String xmlfilepath) {
        Section courseItem = XmlParseUtil.parseSpeakPackageItem(ctx,xmlfilepath);
        // A failed parse returns here and leaves the image, text and list views untouched.
        if (courseItem == null) return;
        ImageView imageView=findViewById(R.id.activity_course_info_iv);
        TextView titleView = findViewById(R.id.activity_course_info_title);
        TextView introView = findViewById(R.id.activity_course_info_intro);
        ImageLoaderManager.getInstance().displayImage(courseItem.getImageUrl(),imageView, R.drawable.app_logo, null);
        titleView.setText(courseItem.getTitle());
        introView.setText(courseItem.getSummary());

        ListView itemList = findViewById(R.id.activity_course_info_listview);
        // Stored before the adapter is set, since getCount() reads it.
        courseItems = courseItem.getItems();

        itemList.setAdapter(new CourseItemAdapter(CourseInfoActivity.this));
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the same list the adapter shows, so the tapped row and the extras match.
                CourseBrief courseBrief = courseItems.get(position);

                Intent intent = new Intent(CourseInfoActivity.this, YHLessonsListActivity.class);
                intent.putExtra("COURSEID", courseBrief.getId());
                intent.putExtra("COURSENAME", courseBrief.getName());
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_info);

        //返回上一页
        ImageView back=findViewById(R.id.other_title_left);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String courseid = getIntent().getStringExtra("COURSEID");
        String coursename = getIntent().getStringExtra("COURSENAME");
        TextView title_tv=findViewById(R.id.other_title_center);
        title_tv.setText(coursename);
        // Requested last, after the back button and title are in place.
        loadCourseInfo(courseid);
    }
}
