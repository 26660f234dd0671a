/*
 * Renders lesson sentences in a ListView in two layouts. The row at selectedPosition gets an
 * expanded layout with teacher-play, record and student-play controls, and every other row a
 * compact one. A row tap moves the selection and redraws the list unless locked is set. The
 * adapter keeps public references to the views of the last selected row it inflated. The play,
 * record and grading methods act on those views and pass clickedPosition to the listener. When
 * locked, the public flags isPlaying, isRecording and isGrading let a redraw restart the matching
 * animation on the newly inflated selected row.
 */
package com.selvirel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.Content;
import com.selvirel.util.itools.VoisePlayingIcon;
import com.selvirel.util.itools.WaveRecord.WaveLineView;
import com.selvirel.util.itools.YHItools;

import java.util.List;

public class YHLessonInfoAdapter extends BaseAdapter {

    public List<Content> contents;

    /**
     * These point at the views of whichever compact row getView inflated last; each compact row
     * overwrites them.
     */
    public View cell;
    public TextView itemText;
    public ImageView itemHeader;
    public TextView itemScore;
    public View itemScoreBg;

    /**
     * These point at the views of the selected row last inflated. The action methods use them
     * directly, so they stay null until getView has drawn the selected row.
     */
    public View selectedCell;
    public TextView selectedText;
    public ImageView selectedHeader;
    public TextView selectedScore;
    public TextView selectedOrder;
    public Button translateButton;
    public WaveLineView recordAnim;
    public TextView gradeAnimText;
    public VoisePlayingIcon teacherAnim;
    public View eventArea;
    public ImageView recordButton;
    public ImageView playTeacherButton;
    public ImageView playStudentButton;

    /**
     * Chooses the sentence text for every row: 0 gives an empty string, 1 the title, 2 the text,
     * and any other value leaves it null.
     */
    public int mode = 1;

    public boolean isPlaying;
    public boolean isRecording;
    public boolean isGrading;
    /**
     * While true, row taps are ignored, and the three action buttons only record clickedPosition
     * (record also shows its animation).
     */
    public boolean locked = false;

    /**
     * selectedPosition is the row drawn with the expanded layout; clickedPosition is the row the
     * action methods report to the listener.
     */
    private int selectedPosition = 0;
    private int clickedPosition = 0;

    public interface OnLessonInfoAdapterListener {
        void onItemSelected(int position);
        void onStudentPlay(int position);
        void onRecordStart(int position);
        void onTeacherPlay(int position);
    }

    private OnLessonInfoAdapterListener listener;

    public void setListener(OnLessonInfoAdapterListener listener) {
        this.listener = listener;
    }

    private ListView listView;
    private Context context;
    /**
     * The click handler casts listView.getAdapter() to this type, so the list must hold this
     * adapter itself. The listener hears about a tap before selectedPosition changes and before
     * the redraw.
     */
    public YHLessonInfoAdapter(Context context, ListView listView){
        this.context = context;
        this.listView = listView;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!locked) {
                    final YHLessonInfoAdapter adapter = (YHLessonInfoAdapter) listView.getAdapter();
                    if (listener != null)
                        listener.onItemSelected(position);

                    listView.requestFocusFromTouch();
                    listView.setSelection(position);
                    selectedPosition = position;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; rows read their data straight from contents.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String sentence = null;
        switch (mode) {
            case 0:
                sentence = "";
            break;
            case 1:
                sentence = contents.get(position).getTitle();
            break;
            case 2:
                sentence = contents.get(position).getText();
            break;
        }

        // A new view is inflated on every call and convertView is not reused, so each redraw
        // rebuilds the selected row and resets the selected-row view references.
        if (selectedPosition == position){
            convertView = LayoutInflater.from(context).inflate(R.layout.lesson_list_selected_item, null);
            selectedCell = convertView.findViewById(R.id.lesson_list_selected_item_cell);
            selectedHeader = convertView.findViewById(R.id.lesson_list_selected_item_headeriv);
            selectedScore = convertView.findViewById(R.id.lesson_list_selected_item_headScore);
            selectedOrder = convertView.findViewById(R.id.lesson_list_selected_item_order);
            translateButton = convertView.findViewById(R.id.lesson_list_selected_item_lanChangeBtn);
            selectedText = convertView.findViewById(R.id.lesson_list_selected_item_textview);
            eventArea = convertView.findViewById(R.id.lesson_list_selected_item_eventArea);
            playTeacherButton = convertView.findViewById(R.id.lesson_list_selected_item_playTeacherBtn);
            recordButton = convertView.findViewById(R.id.lesson_list_selected_item_recordBtn);
            playStudentButton = convertView.findViewById(R.id.lesson_list_selected_item_playStudentBtn);
            teacherAnim = convertView.findViewById(R.id.lesson_list_selected_item_playTeacherAnim);
            recordAnim = convertView.findViewById(R.id.lesson_list_selected_item_recordAnim);
            gradeAnimText = convertView.findViewById(R.id.lesson_list_selected_item_gradeAnim);
            // Restore the running state on the freshly inflated selected row
            if (locked) {
                if (isPlaying) {
                    Log.d("thread:", "play"+selectedPosition);
                    playTeacherAudio();
                }
                else if (isRecording) {
                    Log.d("thread:", "record"+selectedPosition);
                    resetPlaybackView();
                    recordAnim.setVisibility(View.VISIBLE);
                    // startRecording is posted 10 ms later through a Handler, so it runs after
                    // this getView call has returned.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            startRecording();
                        }
                    }, 10);

                }
                else if (isGrading) {
                    Log.d("thread:", "grade"+selectedPosition);
                    finishGrading();
                }
            }

            String flag = contents.get(position).getTranslation();
            // Content.getFlag on the translation picks the icon: true gives the male teacher
            // image, false the female one.
            int res = Content.getFlag(flag)? R.drawable.teacher_male_k:R.drawable.teacher_female_k;
            selectedHeader.setImageResource(res);
            // Shows a 1-based counter; for example, position 2 of 10 entries reads 3/10.
            selectedOrder.setText(String.valueOf(position + 1) + "/" + String.valueOf(contents.size()));
            selectedText.setText(sentence);
            int score = 88;
            selectedScore.setText(String.valueOf(score));
            selectedScore.setTextColor(context.getResources().getColor(YHItools.scoreColorRes(score)));

            // Toggles on the button's selected state: selected shows the text with label En,
            // unselected shows the title with label 译.
            translateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!translateButton.isSelected()) {
                        translateButton.setText("En");
                        translateButton.setSelected(true);
                        selectedText.setText(contents.get(position).getText());
                    } else {
                        translateButton.setText("译");
                        translateButton.setSelected(false);
                        selectedText.setText(contents.get(position).getTitle());
                    }
                }
            });

            playTeacherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedPosition = position;
                    if (!locked) playTeacherAudio();
                }
            });

            // The record animation is shown even while locked; only the start of recording is
            // skipped.
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedPosition = position;
                    recordAnim.setVisibility(View.VISIBLE);

                    if (!locked) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                startRecording();
                            }
                        }, 10);
                    }
                }
            });

            playStudentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedPosition = position;
                    if (!locked) playStudentAudio();
                }
            });
        }
        else {
            convertView = LayoutInflater.from(context).inflate(R.layout.lesson_list_item, null);
            cell = convertView.findViewById(R.id.lesson_list_item_cell);
            itemText = convertView.findViewById(R.id.lesson_list_item_textview);
            itemHeader = convertView.findViewById(R.id.lesson_list_item_headeriv);
            itemScore = convertView.findViewById(R.id.lesson_list_item_headScore);
            itemScoreBg = convertView.findViewById(R.id.lesson_list_item_headScoreBg);

            String flag = contents.get(position).getTranslation();
            int res = Content.getFlag(flag)? R.drawable.teacher_male_k:R.drawable.teacher_female_k;
            itemHeader.setImageResource(res);
            itemText.setText(sentence);
        }


        return convertView;
    }

    /**
     * Hides the action area and runs the teacher animation, then asks the listener to play
     * clickedPosition; resetPlaybackView undoes these view changes.
     */
    public void playTeacherAudio() {
        teacherAnim.setVisibility(View.VISIBLE);
        eventArea.setVisibility(View.GONE);
        teacherAnim.startAnimation();
        if(listener != null){
            listener.onTeacherPlay(clickedPosition);
        }
    }

    /**
     * Shows the same teacher animation as playTeacherAudio but reports onStudentPlay instead.
     */
    public void playStudentAudio() {
        teacherAnim.setVisibility(View.VISIBLE);
        eventArea.setVisibility(View.GONE);
        teacherAnim.startAnimation();
        if(listener != null){
            listener.onStudentPlay(clickedPosition);
        }
    }

    /**
     * Hides the action area, starts the wave animation and turns the sentence blue until
     * finishGrading turns it back to black.
     */
    public void startRecording() {
        eventArea.setVisibility(View.GONE);
        recordAnim.setVisibility(View.VISIBLE);
        recordAnim.startAnim();
        selectedText.setTextColor(Color.BLUE);
        if(listener != null){
            listener.onRecordStart(clickedPosition);
        }
    }

    /**
     * Stops and hides the teacher animation and brings the action area back.
     */
    public void resetPlaybackView() {
        teacherAnim.setVisibility(View.GONE);
        eventArea.setVisibility(View.VISIBLE);
        teacherAnim.stopAnimation();
    }

    /**
     * Undoes the view changes made by startRecording.
     */
    public void finishGrading() {
        recordAnim.stopAnim();
        recordAnim.setVisibility(View.GONE);
        eventArea.setVisibility(View.VISIBLE);
        selectedText.setTextColor(Color.BLACK);
    }
}
