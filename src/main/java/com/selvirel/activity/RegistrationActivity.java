/*
 * Runs the sign-up screen. onCreate sets up the top bar, then initRegistrationPage inflates the
 * form and wires its five inputs and the finish button. A click runs validateInput and, only if it
 * passes, requestRegistration, which hands all five field values and a SendRegisterReceiver to
 * ServiceLauncher.startRegistration. The receiver calls dismissLoadingDialog. On a successful
 * reply, autoLogin re-reads the account and password fields and passes them to
 * YHItools.requestLogin; otherwise an alert shows the server's failure text. The input fields are
 * the state shared by the form, the validation and the login that follows.
 */
package com.selvirel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.itools.YHItools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All views live inside registration_main_container, which holds just the one inflated page.
 */
public class RegistrationActivity extends BaseActivity {

    private final String TAG = RegistrationActivity.class.getCanonicalName();

    private LinearLayout containerLayout;
    private LayoutInflater inflater;
    /**
     * Filled in by initRegistrationPage and null until it runs, so every method that reads them
     * depends on onCreate having finished.
     */
    private EditText accountInput,passwordInput,passwordAgainInput,emailInput,codeInput;
    /**
     * Each hint label belongs to the input in the same position in the field list above and is
     * visible only while that input holds text.
     */
    private TextView accountHint,passwordHint,passAgainHint,emailHint,codeHint;
    private Button finishButton;


    private void initRegistrationPage(){
        // Inflated with no parent, so the root's own layout attributes are dropped, and addView
        // below gives it the container's default parameters.
        final View registrationPage = inflater.inflate(R.layout.registration_page,null);
        accountInput = registrationPage.findViewById(R.id.input_registration_accout_et);
        SelvirelLog.debug(TAG,"loadRegistrationPage mInputAccount:"+accountInput.getText().toString());

        passwordInput = registrationPage.findViewById(R.id.input_registration_password_et);
        passwordAgainInput = registrationPage.findViewById(R.id.input_registration_password_again_et);
        emailInput = registrationPage.findViewById(R.id.input_registration_email_et);
        codeInput = registrationPage.findViewById(R.id.input_registration_code_et);

        accountHint = registrationPage.findViewById(R.id.hit_accout_view);
        passwordHint = registrationPage.findViewById(R.id.hit_pass_view);
        passAgainHint = registrationPage.findViewById(R.id.hit_pass_again_view);
        emailHint = registrationPage.findViewById(R.id.hit_email_view);
        codeHint = registrationPage.findViewById(R.id.hit_code_view);
        finishButton =registrationPage.findViewById(R.id.finish_registration_btn);
        // A failed check stops the click before any request goes out, so the server never receives
        // an empty account or password, a password under 6 characters or two differing passwords.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    requestRegistration();
                }
            }
        });
        // Clearing first keeps exactly one page in the container, so a repeat call replaces the
        // form instead of stacking a second one.
        containerLayout.removeAllViews();
        containerLayout.addView(registrationPage);


        // The five watchers here all follow one pattern: empty text hides the hint and any text
        // shows it. For example, typing "a" shows it and deleting back to "" hides it. INVISIBLE
        // keeps the hint's space, so the fields do not shift as it toggles.
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)){
                    accountHint.setVisibility(View.INVISIBLE);
                }else{
                    accountHint.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)){
                    passwordHint.setVisibility(View.INVISIBLE);
                }else{
                    passwordHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordAgainInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)){
                    passAgainHint.setVisibility(View.INVISIBLE);
                }else{
                    passAgainHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)){
                    emailHint.setVisibility(View.INVISIBLE);
                }else{
                    emailHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)){
                    codeHint.setVisibility(View.INVISIBLE);
                }else{
                    codeHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Static, so it holds no implicit reference to the activity; the activity arrives as the
     * first argument of handleResult.
     */
    private static class SendRegisterReceiver extends WeakRefResultReceiver<RegistrationActivity>{

        public SendRegisterReceiver(RegistrationActivity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        protected void handleResult(RegistrationActivity activity, int resultCode, Bundle resultData) {
            // Runs first, so it happens on every outcome, including the null-bundle case that
            // returns early.
            activity.dismissLoadingDialog();
            if (resultData == null) {
                AppUtils.showShortToastRes(activity, R.string.request_inner_err);
                return;
            }
            // Only the body's success field picks the branch below; resultCode plays no part.
            String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");

            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("success")){
                    // autoLogin reads the account and password fields as they are now, which match
                    // what was submitted unless they were edited while the request ran.
                    activity.autoLogin();
                }else{
                    // The title is a fixed string, and the message is the server's faildesc.
                    YHItools.showAlert(activity, "注册失败", jsonObject.getString("faildesc"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after every non-null reply, whether it was a success, a failure or a parse
            // error.
            activity.finishButton.setEnabled(true);



        }
    }



    /**
     * Runs only from SendRegisterReceiver after a successful registration; a fresh YHItools
     * instance carries the request, with this activity as its context.
     */
    private void autoLogin(){
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();

        YHItools yhItools = new YHItools();
        yhItools.requestLogin(this,account,password);

    }


    private void requestRegistration(){
        // Email and verification code go out exactly as typed, since validateInput checks neither.
        ServiceLauncher.startRegistration(this,"https://api.example/?z=app&m=register",
                accountInput.getText().toString(),passwordInput.getText().toString(),passwordAgainInput.getText().toString(),
                emailInput.getText().toString(),codeInput.getText().toString(),new SendRegisterReceiver(this,new Handler()));
        SelvirelLog.info(TAG,"send requestRegistration");

    }


    /**
     * Starts the screen with no extras, so the caller passes nothing in.
     */
    public static void start(Context context){
        Intent intent = new Intent(context, RegistrationActivity.class);
        context.startActivity(intent);
    }



    /**
     * Checks run in a fixed order, and the first failure wins with a toast and, for field errors,
     * focus on that field. Example: account "bob" with password "abc12" stops at the length check
     * (5 < 6) with focus on the password. "abc123" against "abc124" stops at the match check with
     * focus on the confirmation. Length counts characters as typed, with no trimming, so six
     * spaces pass.
     */
    protected boolean validateInput() {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        String passwordAgain = passwordAgainInput.getText().toString();

        if (TextUtils.isEmpty(account)) {
            AppUtils.showToastRes(this, R.string.account_is_empty, false);
            accountInput.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(password)) {
            AppUtils.showToastRes(this, R.string.password_is_empty, false);
            passwordInput.requestFocus();
            return false;
        }

        if (password.length()<6) {
            AppUtils.showToastRes(this, R.string.password_too_short, false);
            passwordInput.requestFocus();
            return false;
        }


        if (!TextUtils.equals(password,passwordAgain)) {
            AppUtils.showToastRes(this, R.string.password_again_err, false);
            passwordAgainInput.requestFocus();
            return false;
        }


        // Connectivity is checked last, after all the local checks, and moves focus nowhere.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showShortToastRes(this,R.string.network_refuse);
            return false;
        }

        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // The top-bar back area just closes the screen; nothing is submitted.
        findViewById(R.id.top_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationActivity.this.finish();
            }
        });

        TextView topCenter = findViewById(R.id.top_center);
        topCenter.setText(R.string.registration_selvirel);

        TextView topRight = findViewById(R.id.top_right);
        topRight.setVisibility(View.INVISIBLE);

        // The container and the inflater must both be set before initRegistrationPage, which uses
        // them at once.
        containerLayout = findViewById(R.id.registration_main_container);
        inflater = getLayoutInflater();
        initRegistrationPage();
    }
}
