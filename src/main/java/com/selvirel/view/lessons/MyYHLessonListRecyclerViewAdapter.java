/*
 * Renders a list of Content items in a RecyclerView, drawing only the row at expandPosition in an
 * expanded layout and every other row in the compact cell. The expanded layout has order, text,
 * score and the play, record and language buttons. A row click calls togglePosition, which moves
 * expandPosition and rebinds every row, so the previously expanded row collapses. The play-teacher
 * and record buttons first start an animation on the ViewHolder, then hand the position and the
 * holder to the listener, which can later call the holder's stop methods. The public mtable_lan
 * field, set from outside, chooses which text of each item is shown.
 */
package com.selvirel.view.lessons;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.entity.Content;
import com.selvirel.util.itools.VoisePlayingIcon;
import com.selvirel.util.itools.WaveRecord.WaveLineView;
import com.selvirel.util.itools.YHItools;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Content} and makes a call to the
 * specified {@link YHLessonListFragment.OnListFragmentInteractionListener}.
 */
public class MyYHLessonListRecyclerViewAdapter extends RecyclerView.Adapter<MyYHLessonListRecyclerViewAdapter.ViewHolder> {

    /**
     * Index of the single expanded row. It starts at 0, so the first row is expanded before any
     * click, and only togglePosition changes it.
     */
    int expandPosition = 0;
    /**
     * Holds the last view inflated by onCreateViewHolder. Binding uses it only to reach a Context
     * for colors, so a holder must have been created before any bind, which RecyclerView does.
     */
    View mContentView;
    /**数据集合*/
    private final List<Content> mValues;
    /**点击事件*/
    private final YHLessonListFragment.OnListFragmentInteractionListener mListener;
    /**当前语言表示*/
    public int mtable_lan;

    /**
     * Keeps the given list reference, so later changes to it appear after a notify call, and
     * getItemCount reads its size on each call.
     */
    public MyYHLessonListRecyclerViewAdapter(List<Content> items, YHLessonListFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContentView= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lesson_list_item, parent, false);
        return new ViewHolder(mContentView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // mView and itemView are the same object, because the ViewHolder constructor passes the
        // view to super and also stores it in mView.
        holder.mView.setTag(position);
        holder.itemView.setTag(position);
        holder.mItem = mValues.get(position); // 每个position对象所对应的模型

        String toDisplay = "";
        // Chooses the row text. A value of 0 leaves the empty string, 1 takes the item's d(), 2
        // takes its e(), and any other value passes null to setText.
        switch (mtable_lan)
        {
            case 0:
                break;
            case 1:
                toDisplay = mValues.get(position).d();
                break;
            case 2:
                toDisplay = mValues.get(position).e();
                break;
            default:
                toDisplay = null;
                break;
        }
        holder.mContentView.setText(toDisplay);

        int tempResId = 0;
        // Uses teacher_male_k when Content.a returns true for the item's b() value, and
        // teacher_female_k otherwise.
        tempResId = Content.a(mValues.get(position).b())?R.drawable.teacher_male_k:R.drawable.teacher_female_k;
        holder.mHeaderView.setImageResource(tempResId);

        // The first row shows the fixed score 88, colored by the resource that YHItools.a returns
        // for it, in place of the teacher image. Every other row sets both visibilities back,
        // because recycled views may carry the first row's state.
        if(0 == position)
        { // head score
            holder.mHeadScoreView.setText(String.valueOf(88));
            holder.mHeadScoreView.setTextColor(mContentView.getContext().getResources().getColor(YHItools.a(88)));
            holder.mHeadScoreBgView.setVisibility(View.VISIBLE);
            holder.mHeaderView.setVisibility(View.GONE);
        }
        else
        {
            holder.mHeadScoreBgView.setVisibility(View.GONE);
            holder.mHeaderView.setVisibility(View.VISIBLE);
        }

        // Both branches set the visibility of both cells, so a recycled view never shows both
        // cells or neither. For example, position 2 in a list of 10 shows the order text "3/10".
        if(position == expandPosition)
        {
            holder.mCellSelectedView.setVisibility(View.VISIBLE);
            holder.mCellNormalView.setVisibility(View.GONE);
            // order
            holder.mSeOrderView.setText(String.valueOf(position+1)+"/"+String.valueOf(mValues.size()));
            holder.mView.setBackgroundColor(mContentView.getContext().getResources().getColor(R.color.lesson_item_selected_bg));
            holder.mSeContentView.setText(toDisplay);
            holder.mSeContentScoreView.setText(String.valueOf(88));
            holder.mSeContentScoreView.setTextColor(mContentView.getContext().getResources().getColor(YHItools.a(88)));
        }
        else
        {
            holder.mCellSelectedView.setVisibility(View.GONE);
            holder.mCellNormalView.setVisibility(View.VISIBLE);
        }

        // click events
        holder.mSeChangeLanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click flips the button's selected state. Going to selected sets the label
                // "En" and shows e(); going back sets the escaped label and shows d().
                if (!holder.mSeChangeLanBtn.isSelected()) {
                    holder.mSeChangeLanBtn.setText("En");
                    holder.mSeChangeLanBtn.setSelected(true);
                    holder.mSeContentView.setText(mValues.get(position).e());

                } else {
                    holder.mSeChangeLanBtn.setText("\u8bd1");
                    holder.mSeChangeLanBtn.setSelected(false);
                    holder.mSeContentView.setText(mValues.get(position).d());
                }
            }
        });

        // The animation starts before the listener is called, so the listener receives a holder
        // that is already animating.
        holder.mSePlayTeacherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                holder.startPlayTeacherAnimation();
                if (null != mListener) {
                    mListener.a(position, holder);
                }
            }
        });

        // Starts the wave animation and turns the text blue, then passes the position and holder
        // to the listener in the same way as the play button.
        holder.mSeRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                holder.startRecordAnimation();
                if (null != mListener) {
                    mListener.b(position, holder);
                }
            }
        });

        holder.mSePlayStudentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Each listener captures the position from the moment of binding. This stays correct
        // because togglePosition rebinds every row. A row click does nothing unless a listener was
        // given.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    Log.d("position",":"+position);
                    togglePosition(position);
                }
            }
        });
    }

    /**
     * Setting an index that is already expanded leaves that row expanded. notifyDataSetChanged
     * rebinds all rows, which collapses the old row and expands the new one.
     */
    public void togglePosition(int position) {
        expandPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up every child view of lesson_list_item once, so binding and the animation methods
     * reuse the references. mItem is set during each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public final ImageView mHeaderView;
        public final TextView mHeadScoreView;
        public final View mHeadScoreBgView;

        public final View mCellNormalView;
        public final View mCellSelectedView;
        public final View mSeEventAreaView;
        public final TextView mSeOrderView;
        public final TextView mSeContentView;
        public final TextView mSeContentScoreView;
        public final Button mSeChangeLanBtn;
        public final ImageView mSePlayTeacherBtn;
        public final ImageView mSeRecordBtn;
        public final ImageView mSePlayStudentBtn;

        public final VoisePlayingIcon mSePlayTeacherAnimation;
        public WaveLineView mSeRecordWavAnimation;

        public Content mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCellNormalView = view.findViewById(R.id.lesson_list_item_cell);
            mContentView = (TextView) view.findViewById(R.id.lesson_list_item_textview);
            mHeaderView =(ImageView )view.findViewById(R.id.lesson_list_item_headeriv);
            mHeadScoreView =(TextView ) view.findViewById(R.id.lesson_list_item_headScore);
            mHeadScoreBgView = view.findViewById(R.id.lesson_list_item_headScoreBg);

            mCellSelectedView = view.findViewById(R.id.lesson_list_selected_item_cell);
            mSeContentScoreView = (TextView ) view.findViewById(R.id.lesson_list_selected_item_headScore);
            mSeOrderView = (TextView ) view.findViewById(R.id.lesson_list_selected_item_order);
            mSeChangeLanBtn = (Button )view.findViewById(R.id.lesson_list_selected_item_lanChangeBtn);
            mSeContentView=  (TextView) view.findViewById(R.id.lesson_list_selected_item_textview);

            mSeEventAreaView = view.findViewById(R.id.lesson_list_selected_item_eventArea);
            mSePlayTeacherBtn = (ImageView) view.findViewById(R.id.lesson_list_selected_item_playTeacherBtn);
            mSeRecordBtn = (ImageView) view.findViewById(R.id.lesson_list_selected_item_recordBtn);
            mSePlayStudentBtn = (ImageView)view.findViewById(R.id.lesson_list_selected_item_playStudentBtn);

            mSePlayTeacherAnimation = (VoisePlayingIcon)view.findViewById(R.id.lesson_list_selected_item_playTeacherAnim);
            mSeRecordWavAnimation = (WaveLineView)view.findViewById(R.id.lesson_list_selected_item_recordAnim);
        }

        /**
         * Swaps the button area for the teacher animation and calls a() on it.
         * stopPlayTeacherAnimation reverses both visibilities and calls b().
         */
        public void startPlayTeacherAnimation()
        {
            mSePlayTeacherAnimation.setVisibility(View.VISIBLE);
            mSeEventAreaView.setVisibility(View.GONE);
            mSePlayTeacherAnimation.a();
        }

        public void stopPlayTeacherAnimation()
        {
            mSePlayTeacherAnimation.setVisibility(View.GONE);
            mSeEventAreaView.setVisibility(View.VISIBLE);
            mSePlayTeacherAnimation.b();
        }

        /**
         * Hides the button area, shows the wave view, calls b() on it, and colors the expanded
         * text blue while recording.
         */
        public void startRecordAnimation()
        {
            mSeRecordWavAnimation.setVisibility(View.VISIBLE);
            mSeEventAreaView.setVisibility(View.GONE);
            mSeRecordWavAnimation.b();
            mSeContentView.setTextColor(Color.BLUE);
        }

        /**
         * Calls c() on the wave view, then restores the button area and sets the text color back
         * to black.
         */
        public void stopRecordAnimation()
        {
            mSeRecordWavAnimation.c();
            mSeRecordWavAnimation.setVisibility(View.GONE);
            mSeEventAreaView.setVisibility(View.VISIBLE);
            mSeContentView.setTextColor(Color.BLACK);
        }


    }

}
