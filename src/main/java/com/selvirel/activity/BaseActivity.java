/*
 * Gives every subclass two dialogs, a cancelable loading dialog with a looping frame animation and
 * a blocking dialog, plus registration in ActivityStack. The blocking dialog is created once and
 * kept, only hidden on dismiss, while the loading dialog is dropped on dismiss and rebuilt on the
 * next show. onResume pushes the activity onto ActivityStack and onDestroy closes both dialogs and
 * removes it, so the stack tracks activities until they are destroyed.
 */
package com.selvirel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selvirel.R;
import com.selvirel.util.ActivityStack;
import com.selvirel.view.dialog.LoadingDialog;

/**
 * @Description Activity基类，该类控制进度条的显示和隐藏、
 * 关闭Activity后销毁进度条、维护Activity的堆栈信息
 */

public class BaseActivity extends FragmentActivity {

    /**
     * 此页面标识
     */
    protected String baseTag = null;

    /**
     * The animation of the current loading dialog; null when none is running, and cleared by
     * stopLoadingAnimation().
     */
    private AnimationDrawable loadingAnimation;
    //加载界面页面
    protected Dialog loadingDialog = null;
    //过场阻断消息框
    protected Dialog blockingDialog = null;

    // 隐藏阻断消息框
    protected void dismissBlockingDialog() {

        // Skipped while the activity is finishing; the dialog object is kept so
        // showBlockingDialog() can show it again.
        if(blockingDialog != null && blockingDialog.isShowing() && !isFinishing()){
            blockingDialog.dismiss();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // Cleared so the next showLoadingDialog() builds a fresh dialog and restarts the
            // animation.
            loadingDialog=null;
        }
        stopLoadingAnimation();
    }

    protected void showBlockingDialog() {
        if(blockingDialog==null){
            // Built once and reused on later calls, which show it again.
            blockingDialog= LoadingDialog.showLoadingDialog(BaseActivity.this,null);
        } else if (!isFinishing()) {
            blockingDialog.show();
        }

        // Reattached on every call; returning false leaves each key event unconsumed, so the
        // dialog's default key handling still applies.
        blockingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // back键不隐藏加载框
                return false;
            }
        });
    }
    //显示加载对话框
    protected void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog(this, this.getString(R.string.loading));
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // Set on every call, so the back key can cancel this dialog.
        loadingDialog.setCancelable(true);
    }
    //创建自定义对话框,在指定布局中添加指定信息
    private Dialog createLoadingDialog(Context context, String msg) {

        Dialog dialog=new Dialog(context,R.style.loading_dialog);
        dialog.setContentView(R.layout.loading_view);
        // Stops any animation left from an earlier dialog before loadingAnimation is replaced.
        stopLoadingAnimation();
        TextView tipTextView=dialog.findViewById(R.id.tipTextView);
        tipTextView.setText(msg);
        ImageView imageView=dialog.findViewById(R.id.img);
        // The cast requires the img view's background in loading_view to be an AnimationDrawable.
        loadingAnimation= (AnimationDrawable) imageView.getBackground();
        startLoadingAnimation();

        return dialog;
    }

    private void startLoadingAnimation(){
        if (this.loadingAnimation != null) {
            this.loadingAnimation.setOneShot(false);
            if (!loadingAnimation.isRunning()) {
                loadingAnimation.start();
            }
        }
    }
    private void stopLoadingAnimation(){
        //若当前加载动画不为空，无论是否在播放都停止并释放
        if (this.loadingAnimation != null) {
            loadingAnimation.stop();
            loadingAnimation=null;
        }

    }
    //父类的onCreate方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 去掉窗口标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
    //父类的onDestroy方法
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //销毁页面的时候一同销毁加载条及阻断过场条，并将当前Activity推出堆栈信息
        dismissLoadingDialog();
        dismissBlockingDialog();
        ActivityStack.getInstance().remove(this);
    }
    //父类的onPause方法
    @Override
    protected void onPause() {
        super.onPause();
    }
    //父类的onResume方法
    @Override
    protected void onResume() {
        super.onResume();
        //当前Activity加入堆栈信息
        ActivityStack.getInstance().push(this);
    }

}
