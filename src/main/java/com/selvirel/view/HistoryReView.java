/*
 * Shows a panel that slides up from below when its view is created and carries a red cancel icon.
 * Tapping cancel starts a fade-out and asks the host MainActivity to hide this fragment through a
 * new fragment transaction.
 */
package com.selvirel.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selvirel.R;
import com.selvirel.activity.MainActivity;

public class HistoryReView extends MyFragment implements View.OnClickListener{

    private View mcontenview;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        mcontenview = inflater.inflate(R.layout.fragment_history_re_view, container, false);
        setcontenview();
        return mcontenview;
    }

    private void setcontenview() {
        ImageView cancel = mcontenview.findViewById(R.id.fragment_history_re_view_cancel);
        tintDrawable(cancel.getDrawable(),Color.parseColor("#FF0000"));
        cancel.setOnClickListener(this);

        // The Y offset moves from one full parent height to zero, so the view rises from below
        // into place while X stays fixed.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0f,
                                                              Animation.RELATIVE_TO_PARENT,0f,
                                                              Animation.RELATIVE_TO_PARENT, 1f,
                                                              Animation.RELATIVE_TO_PARENT,0f);
        // The slide-in and the fade-out each last 1.5 seconds.
        animation.setDuration(1500);
        mcontenview.startAnimation(animation);
    }


    /**
     * Wraps the drawable through DrawableCompat, sets the tint on the wrapper and returns it.
     */
    public static Drawable tintDrawable(@NonNull Drawable drawable, int color) {
        Drawable tintDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(tintDrawable, color);

        return tintDrawable;
    }

    @Override
    public void onClick( View view) {
        // Only the cancel icon is registered with this listener; any other id falls through to
        // default.
        switch (view.getId()){
            case R.id.fragment_history_re_view_cancel:
                // Fades from fully opaque to transparent. The hide request right after it does not
                // wait for the fade to end. The host must be a MainActivity, or the cast throws
                // ClassCastException.
                AlphaAnimation animation = new AlphaAnimation(1,0);
                animation.setDuration(1500);
                mcontenview.startAnimation(animation);
                ((MainActivity)getActivity()).hideHistoryFragment(getFragmentManager().beginTransaction());
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
