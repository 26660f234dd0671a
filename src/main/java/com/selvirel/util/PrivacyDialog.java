package com.selvirel.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.selvirel.R;

/**
 * Privacy consent dialog shown by SplashActivity. Its content is set here, so the caller can look
 * up tv_privacy_tips, btn_exit and btn_enter before show(). Only the two buttons close it.
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.privacy_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
