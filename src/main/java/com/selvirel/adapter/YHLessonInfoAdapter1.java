/*
 * List adapter for a lesson's sentences with one selected row. The selected row is drawn with an
 * expanded layout that has play-teacher, record, play-student and language toggle buttons, while
 * other rows show only text and an optional score. Button clicks store the row in clickedPosition
 * and forward the row's ItemHolder to OnLessonInfoAdapterListener, which does the audio work. The
 * caller then drives the row back through stopTeacherPlayback, resetRecordView,
 * startScoreAnimation and onScoreResult. In autoAdvance mode manual clicks are ignored and
 * onScoreResult moves the selection to the next row itself. clickEnabled blocks row taps from the
 * start of a recording until a score arrives.
 */
package com.selvirel.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import com.selvirel.util.AppUtils;
import com.selvirel.util.itools.VoisePlayingIcon;
import com.selvirel.util.itools.WaveRecord.WaveLineView;
import com.selvirel.util.itools.YHItools;

import java.util.List;

public class YHLessonInfoAdapter1 extends BaseAdapter {
    /**
     * Must be assigned before the list first asks for a count. Each Content's audio field holds
     * its score as text, which onScoreResult writes and getView parses.
     */
    public List<Content> items;
    /**
     * 0 shows blank text, 1 the title and 2 the text; any other value leaves the row text null.
     */
    public int displayMode = 1;
    /**
     * When true, row taps and the three action buttons do nothing, and onScoreResult advances
     * through the rows.
     */
    public boolean autoAdvance = false;
    private Context context;
    /**
     * Row drawn with the expanded layout.
     */
    private int selectedPosition = 0;
    /**
     * Row whose action buttons were last pressed or that autoAdvance moved to; every listener
     * callback receives this index rather than selectedPosition.
     */
    private int clickedPosition = 0;
    /**
     * Cleared by startRecording and set again by onScoreResult, so the selection cannot move while
     * a recording is being scored.
     */
    private boolean clickEnabled = true;
    private ListView listView;
    private OnLessonInfoAdapterListener listener;
    private ValueAnimator animator;
    private int retryCount = 0;
    private Handler handler = null;
    public YHLessonInfoAdapter1(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        // Tapping a row tells the listener first, then moves the selection and redraws so the
        // tapped row switches to the expanded layout; clickedPosition is not changed here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                if (autoAdvance) {
                    return;
                }
                if (clickEnabled) {
                    // The cast assumes the list view's adapter is this class itself.
                    YHLessonInfoAdapter1 adapter = (YHLessonInfoAdapter1) YHLessonInfoAdapter1.this.listView
                            .getAdapter();
                    if (null != listener) {
                        listener.onItemSelected(position);
                    }
                    YHLessonInfoAdapter1.this.listView.requestFocusFromTouch();
                    YHLessonInfoAdapter1.this.listView.setSelection(position);
                    selectedPosition = position;
                    adapter.notifyDataSetChanged();
                }

            }
        });
    }

    public void setListener(OnLessonInfoAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new holder and view are inflated on every call and convertView is never reused, so any
     * state set on a previous view, such as the language toggle, is lost on each redraw.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ItemHolder holder = new ItemHolder();
        View view = null;
        // The score is read from the audio field; when present it must parse as an integer for the
        // color lookup below.
        String score = items.get(position).getAudio();
        String title = null;
        switch (displayMode) {
            case 0:
                title = "";
                break;
            case 1:
                title = items.get(position).getTitle();
                break;
            case 2:
                title = items.get(position).getText();
                break;
        }
        // Only the row at selectedPosition gets the expanded layout and button handlers; every
        // other row gets the compact layout.
        if (selectedPosition == position) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.lesson_list_selected_item, null);
            holder.selectedCell = view.findViewById(R.id.lesson_list_selected_item_cell);
            holder.selectedHeadImage = view
                    .findViewById(R.id.lesson_list_selected_item_headeriv);
            holder.selectedHeadScore = view
                    .findViewById(R.id.lesson_list_selected_item_headScore);
            holder.selectedOrder = view
                    .findViewById(R.id.lesson_list_selected_item_order);
            holder.lanChangeBtn = view
                    .findViewById(R.id.lesson_list_selected_item_lanChangeBtn);
            holder.selectedText = view
                    .findViewById(R.id.lesson_list_selected_item_textview);
            holder.selectedEventArea = view.findViewById(R.id.lesson_list_selected_item_eventArea);
            holder.playTeacherBtn = view
                    .findViewById(R.id.lesson_list_selected_item_playTeacherBtn);
            holder.recordBtn = view
                    .findViewById(R.id.lesson_list_selected_item_recordBtn);
            holder.playStudentBtn = view
                    .findViewById(R.id.lesson_list_selected_item_playStudentBtn);
            holder.teacherAnim = view
                    .findViewById(R.id.lesson_list_selected_item_playTeacherAnim);
            holder.recordAnim = view
                    .findViewById(R.id.lesson_list_selected_item_recordAnim);
            holder.gradeAnim = view.findViewById(R.id.lesson_list_selected_item_gradeAnim);

            // The translation flag chooses the teacher avatar: false gives the female drawable and
            // true the male one.
            int sex;
            if (!Content.getFlag(items.get(
                    position).getTranslation())) {
                sex = R.drawable.teacher_female_k;
            } else {
                sex = R.drawable.teacher_male_k;
            }

            holder.selectedHeadImage.setImageResource(sex);
            // Counter text; the third of five rows reads "3/5".
            holder.selectedOrder.setText(String.valueOf(position + 1) + "/"
                    + String.valueOf(items.size()));
            holder.selectedText.setText(title);
            if (score != null) {
                holder.selectedHeadScore.setText(String.valueOf(score));
                holder.selectedHeadScore.setTextColor(context.getResources().getColor(YHItools.scoreColorRes(Integer.valueOf(score))));
            }
            // Rows with no alternate text hide the language toggle.
            if (TextUtils.isEmpty(items.get(position).getText())) {
                holder.lanChangeBtn.setVisibility(View.GONE);
            }
            holder.lanChangeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's selected state records which text is showing: selected shows
                    // getText, unselected shows getTitle.
                    if (!holder.lanChangeBtn.isSelected()) {
                        holder.lanChangeBtn.setText("En");
                        holder.lanChangeBtn.setSelected(true);
                        holder.selectedText.setText(items.get(position).getText());
                    } else {
                        holder.lanChangeBtn.setText("译");
                        holder.lanChangeBtn.setSelected(false);
                        holder.selectedText.setText(items.get(position).getTitle());
                    }
                }
            });
            holder.playTeacherBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clickedPosition is stored before the autoAdvance check, so it changes even
                    // when the click is then ignored.
                    clickedPosition = position;

                    if (autoAdvance) {
                        return;
                    }
                    playTeacher(holder);
                }
            });
            holder.recordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedPosition = position;
                    if (autoAdvance) {
                        return;
                    }
                    startRecording(holder);
                }
            });
            holder.playStudentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedPosition = position;
                    if (autoAdvance) {
                        return;
                    }
                    playStudent(holder);
                }
            });

        } else {
            view = LayoutInflater.from(context).inflate(R.layout.lesson_list_item, null);
            holder.itemCell = view.findViewById(R.id.lesson_list_item_cell);
            holder.itemText = view.findViewById(R.id.lesson_list_item_textview);
            holder.itemHeadImage = view.findViewById(R.id.lesson_list_item_headeriv);
            holder.itemHeadScore = view.findViewById(R.id.lesson_list_item_headScore);
            holder.itemHeadScoreBg = view.findViewById(R.id.lesson_list_item_headScoreBg);

            int sex;
            if (!Content.getFlag(items.get(position).getTranslation())) {
                sex = R.drawable.teacher_female_k;
            } else {
                sex = R.drawable.teacher_male_k;
            }

            holder.itemHeadImage.setImageResource(sex);
            holder.itemText.setText(title);
            // A scored compact row swaps the avatar for the score badge.
            if (score != null) {
                holder.itemHeadImage.setVisibility(View.GONE);
                holder.itemHeadScoreBg.setVisibility(View.VISIBLE);
                holder.itemHeadScore.setText(score);
                holder.itemHeadScore.setTextColor(context.getResources().getColor(YHItools.scoreColorRes(Integer.valueOf(score))));
            }

        }
        view.setTag(holder);
        return view;
    }

    /**
     * Returns both the selected and the clicked row to the first item and redraws.
     */
    public void resetSelection() {
        selectedPosition = 0;
        clickedPosition = 0;
        this.notifyDataSetChanged();
    }

    /**
     * Hides the action buttons and, after 10 ms, counts gradeAnim from 0 to 100 over three seconds
     * while the real score is awaited; onScoreResult cancels the count.
     */
    public void startScoreAnimation(final ItemHolder holder) {
        holder.selectedEventArea.setVisibility(View.GONE);
        holder.gradeAnim.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each call replaces the shared animator field, so onScoreResult cancels only the
                // most recently started count.
                animator = ValueAnimator.ofInt(0, 100);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        holder.gradeAnim.setText(animator.getAnimatedValue()
                                .toString());
                    }
                });

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        Log.d("Animator", "start");
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        Log.d("Animator", "repeat");
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        Log.d("Animator", "end");
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        Log.d("Animator", "cancel");
                    }
                });

                animator.setDuration(3000);
                animator.start();
            }
        }, 10);
    }

    /**
     * Shows the same teacherAnim icon that playTeacher uses, so stopTeacherPlayback also ends this
     * state.
     */
    public void playStudent(final ItemHolder holder) {
        holder.teacherAnim.setVisibility(View.VISIBLE);
        holder.selectedEventArea.setVisibility(View.GONE);
        holder.teacherAnim.startAnimation();
        if (listener != null) {
            listener.onPlayStudent(clickedPosition, holder);
        }
    }

    public void playTeacher(final ItemHolder holder) {
        holder.teacherAnim.setVisibility(View.VISIBLE);
        holder.selectedEventArea.setVisibility(View.GONE);
        holder.teacherAnim.startAnimation();
        if (listener != null) {
            listener.onPlayTeacher(clickedPosition, holder);
        }
    }

    /**
     * Clicks are disabled at once; the button area is swapped for the wave animation only after
     * 100 ms, when onRecordStart is sent to the listener with clickedPosition.
     */
    public void startRecording(final ItemHolder holder) {
        clickEnabled = false;
        holder.recordAnim.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.selectedEventArea.setVisibility(View.GONE);
                holder.recordAnim.setVisibility(View.VISIBLE);
                holder.recordAnim.startAnim();
                holder.selectedText.setTextColor(Color.BLUE);
                if (listener != null)
                    listener.onRecordStart(clickedPosition, holder);

            }
        }, 100);
    }

    /**
     * Cancels the placeholder count, writes the score back into the item and re-enables clicks. It
     * then shows highlight in red where it occurs in the sentence.
     */
    public void onScoreResult(final ItemHolder holder, int score,
                              String highlight) {
        // Stops the placeholder count so it cannot overwrite the score shown next.
        if (animator != null) {
            animator.cancel();
        }
        clickEnabled = true;
        Content content = items.get(clickedPosition);
        holder.selectedHeadScore.setText(String.valueOf(score));
        holder.selectedEventArea.setVisibility(View.VISIBLE);
        holder.gradeAnim.setVisibility(View.GONE);
        String title = content.getTitle();
        // Storing the score in the item lets the next getView draw it on both layouts.
        content.setAudio(String.valueOf(score));
        if (!TextUtils.isEmpty(highlight)) {
            if (title.contains(highlight)) {
                SpannableString spannableString = new SpannableString(title);
                if (title.contains(highlight)) {
                    int start = title.indexOf(highlight);
                    int end = start + highlight.length();
                    ForegroundColorSpan red = new ForegroundColorSpan(context
                            .getResources().getColor(R.color.red));
                    spannableString.setSpan(red, start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.selectedText.setText(spannableString);
            }
        }

        if (autoAdvance) {
            // One retry per row: the first score of zero or less keeps the same row and shows a
            // toast; the next result moves on whatever its value.
            if (score <= 0 && this.retryCount < 1) {
                AppUtils.showShortToast(context, "请再说一次");
                this.retryCount++;
            } else {
                // Advances the clicked and selected row together. After the last row,
                // clickedPosition equals items.size(), and that index is passed to setSelection
                // and onRecordFinished.
                this.clickedPosition += 1;
                this.retryCount = 0;
                this.listView.requestFocusFromTouch();
                this.listView.setSelection(this.clickedPosition);
                this.selectedPosition = this.clickedPosition;
                this.notifyDataSetChanged();
            }

            // One handler is created lazily and reused for every later auto-advance callback.
            if (handler == null) {
                handler = new Handler();
            }

            // onRecordFinished runs 100 ms later and reads clickedPosition at that moment, so it
            // gets the advanced row or the retried one.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (listener != null)
                        listener.onRecordFinished(clickedPosition);

                }
            }, 100);
        } else {
            // Without autoAdvance the selection never moves; a score of zero or less only shows
            // the toast.
            if (score <= 0) {
                AppUtils.showShortToast(context, "请再说一次");
            }
        }

    }

    /**
     * Hides the playing icon and brings back the action buttons; used after either teacher or
     * student playback.
     */
    public void stopTeacherPlayback(final ItemHolder holder) {
        holder.teacherAnim.setVisibility(View.GONE);
        holder.selectedEventArea.setVisibility(View.VISIBLE);
        holder.teacherAnim.stopAnimation();
    }

    /**
     * Reverses the visual changes made by startRecording, including returning the sentence text
     * from blue to black.
     */
    public void resetRecordView(final ItemHolder holder) {
        holder.recordAnim.stopAnim();
        holder.recordAnim.setVisibility(View.GONE);
        holder.selectedEventArea.setVisibility(View.VISIBLE);
        holder.selectedText.setTextColor(Color.BLACK);
    }

    /**
     * Callbacks that receive clickedPosition and, for the start of each action, the selected row's
     * holder, so the caller can pass that holder back to the adapter's reset and score methods.
     */
    public interface OnLessonInfoAdapterListener {
        public void onItemSelected(int position);

        public void onPlayTeacher(int position, ItemHolder holder);

        public void onRecordStart(int position, ItemHolder holder);

        public void onRecordFinished(int position);

        public void onPlayStudent(int position, ItemHolder holder);
    }
    /**
     * Holds views from either layout: the item fields are set for compact rows and the selected
     * fields for the expanded row, while the other group stays null.
     */
    public class ItemHolder {
        public View itemCell;
        public TextView itemText;
        public ImageView itemHeadImage;
        public TextView itemHeadScore;
        public View itemHeadScoreBg;
        public TextView selectedText;
        public TextView selectedHeadScore;
        public TextView selectedOrder;
        public ImageView selectedHeadImage;
        public Button lanChangeBtn;
        public View selectedCell;
        public View selectedEventArea;
        public ImageView playTeacherBtn;
        public ImageView recordBtn;
        public ImageView playStudentBtn;
        public VoisePlayingIcon teacherAnim;
        public WaveLineView recordAnim;
        public TextView gradeAnim;

    }
}
