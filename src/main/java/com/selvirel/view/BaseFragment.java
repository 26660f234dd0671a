/*
 * Gives fragments two dialogs: a loading dialog built here from a layout whose image background is
 * an AnimationDrawable, and a back-key dialog taken from LoadingDialog.showLoadingDialog.
 * showLoading builds the loading dialog on first use and shows it, and createLoadingDialog starts
 * its animation. dismissLoading hides it, drops the reference so the next showLoading builds a new
 * one, and stops the animation. initBackKeyDialog creates and shows the back-key dialog once and
 * makes the back key close it; dismissBackKeyDialog closes it only while it shows and the host
 * activity is not finishing.
 */
package com.selvirel.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvirel.R;
import com.selvirel.view.dialog.LoadingDialog;

/**
 * 说明：BaseFragment类
 */

public class BaseFragment extends Fragment {

    /**
     * Null until showLoading first builds it, and null again after dismissLoading closes a showing
     * dialog.
     */
    protected Dialog loadingDialog = null;
    /**
     * Created at most once by initBackKeyDialog and then kept; dismissing it does not clear the
     * field.
     */
    protected Dialog backKeyDialog = null;

    /**
     * Animation of the current loading dialog's image; null once stopLoadingAnimation has run.
     */
    private AnimationDrawable loadingAnimation;


    /**
     * Stops the animation, running or not, and releases it.
     */
    private void stopLoadingAnimation() {
        if (loadingAnimation != null) {
            loadingAnimation.stop();
            loadingAnimation = null;
        }
    }

    private Dialog createLoadingDialog(Context context, String msg) {
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setContentView(R.layout.loading_view);
        // Stops an animation left from an earlier dialog before this dialog's animation replaces
        // the field.
        stopLoadingAnimation();
        TextView textView = loadingDialog.findViewById(R.id.tipTextView);
        textView.setText(msg);
        ImageView img = loadingDialog.findViewById(R.id.img);
        // The cast holds only if the layout gives the img view an animation-list background; any
        // other drawable throws ClassCastException here.
        loadingAnimation = (AnimationDrawable) img.getBackground();
        startLoadingAnimation();
        return loadingDialog;
    }

    private void startLoadingAnimation() {
        if (loadingAnimation != null) {
            // Loops the frames until stopLoadingAnimation runs, instead of stopping after one
            // pass.
            loadingAnimation.setOneShot(false);
            if (!loadingAnimation.isRunning()) {
                loadingAnimation.start();
            }
        }
    }

    protected void initBackKeyDialog() {
        if (backKeyDialog == null) {
            backKeyDialog = LoadingDialog.showLoadingDialog(getActivity(), null);
        }

        backKeyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissBackKeyDialog();
                }
                // Returning false does not consume the key, so the dialog still gets its default
                // key handling after the dismiss.
                return false;
            }

        });

    }

    protected void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog(getActivity(), getString(R.string.loading));
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // Set after every show so the back key can cancel it; a dialog cancelled that way stays in
        // loadingDialog, and the next showLoading shows that same dialog again.
        loadingDialog.setCancelable(true);
    }

    protected void dismissBackKeyDialog() {
        if (backKeyDialog != null && backKeyDialog.isShowing()) {
            if (!getActivity().isFinishing()) {
                backKeyDialog.dismiss();
            }
        }
    }

    protected void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // Cleared only when it was showing; an already hidden dialog stays referenced and is
            // reused by showLoading.
            loadingDialog = null;
        }

        // Runs even when no dialog was showing, so any leftover animation is always stopped.
        stopLoadingAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
