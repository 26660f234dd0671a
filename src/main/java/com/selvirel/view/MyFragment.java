/*
 * Fragment that inflates its own layout and gives subclasses two loading dialogs: a wait dialog
 * built here with a looping frame animation, and an init dialog from LoadingDialog that the back
 * key closes. The wait dialog is created lazily and dropped on dismiss, so the next show builds a
 * fresh dialog and restarts the animation held in the shared animation field.
 */
package com.selvirel.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvirel.R;
import com.selvirel.view.dialog.LoadingDialog;

public class MyFragment extends Fragment {

    //加载对话框
    protected Dialog mWaitDialog = null;
    protected Dialog mInitDialog = null;
    private AnimationDrawable mWaitAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    protected void showWaitDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = createLoadingDialog(getActivity(), getString(R.string.loading));
        }
        if (!mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }

        // A user cancel hides the dialog without clearing the field, so a later call reshows that
        // same instance.
        mWaitDialog.setCancelable(true);
    }

    protected void dismissWaitDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
            // Clearing the field makes the next showWaitDialog build a new dialog.
            mWaitDialog = null;
        }
        stopAnim();
    }

    private Dialog createLoadingDialog(Context context, String msg) {
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setContentView(R.layout.loading_view);

        // Stops any animation left from an earlier dialog before the field is overwritten.
        stopAnim();
        TextView tipTextView = loadingDialog.findViewById(R.id.tipTextView);
        tipTextView.setText(msg);//设置加载信息

        ImageView imgNode = loadingDialog.findViewById(R.id.img);
        // The image background must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        mWaitAnimation = (AnimationDrawable) imgNode.getBackground();
        showAnim();

        return loadingDialog;
    }

    private void showAnim() {
        if (mWaitAnimation != null) {
            // Not one-shot, so the frames loop until stopAnim is called.
            mWaitAnimation.setOneShot(false);
            if (!mWaitAnimation.isRunning()) {
                mWaitAnimation.start();
            }
        }
    }

    private void stopAnim() {
        if (mWaitAnimation != null) {
            mWaitAnimation.stop();
            // Nulling makes repeated stopAnim calls no-ops.
            mWaitAnimation = null;
        }
    }

    protected void showInitDialog() {
        if (mInitDialog == null) {
            mInitDialog = LoadingDialog.showLoadingDialog(getActivity(), null);
        }
        // Each call replaces the previous key listener; returning false leaves the back key to its
        // default handling as well.
        mInitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissInitDialog();
                }
                return false;
            }
        });
    }

    protected void dismissInitDialog() {
        if (mInitDialog != null && mInitDialog.isShowing()) {
            // When the activity is finishing, dismiss is skipped and the field keeps the dialog.
            if( ! getActivity().isFinishing())
                mInitDialog.dismiss();
        }
    }
}
