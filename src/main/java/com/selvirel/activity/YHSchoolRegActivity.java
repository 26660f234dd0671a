/*
 * Drives an in-school sign-up screen with three steps: fetch provinces, fetch schools for the
 * chosen province, then post the form. Each request goes out through ServiceLauncher with a
 * receiver built on a Handler created in the click path. That receiver re-enables its button,
 * parses the JSON reply, and then shows an option picker, a toast or an alert. Picking a school
 * stores its orgid in selectedOrgId, which the submit sends, and picking a province clears both
 * the school field and that id. A successful registration then logs in with the account and
 * password still in the form.
 */
package com.selvirel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.qqtheme.framework.picker.OptionPicker;

import com.selvirel.R;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.WeakRefResultReceiver;
import com.selvirel.util.itools.YHItools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YHSchoolRegActivity extends BaseActivity implements android.view.View.OnClickListener {

    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private EditText emailEdit;
    private EditText provinceEdit;
    private EditText schoolEdit;
    private Button selectProvinceButton;
    private Button selectSchoolButton;
    private Button finishButton;

    /**
     * Last school list from the server, kept in picker order so a picked index maps back to its
     * entry; null until the first successful school reply.
     */
    public JSONArray schoolsJson;
    /**
     * orgid of the picked school, sent on submit; null before any school is picked and again after
     * the province changes.
     */
    public String selectedOrgId;

    /**
     * Runs only from a successful registration reply and reads the account and password fields as
     * they are at that moment.
     */
    private void loginAfterRegister() {
        String loginName = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        YHItools itools = new YHItools();
        itools.requestLogin(this, loginName, password);
    }

    /**
     * The button stays disabled until SendProvinceReceiver gets a result of any kind, so repeated
     * taps do not queue more requests.
     */
    private void requestProvinces() {
        selectProvinceButton.setEnabled(false);
        ServiceLauncher.registerProvince(this, "http://school.example/?z=app&m=register&ac=getprov", new SendProvinceReceiver(this, new Handler()));
    }

    /**
     * The loading dialog and the disabled finish button are both undone in SendRegisterReceiver.
     * Both password fields are sent as typed, and selectedOrgId is sent even when it is still
     * null.
     */
    private void submitRegistration() {
        showLoadingDialog();
        this.finishButton.setEnabled(false);
        ServiceLauncher.startSchoolRegistration(this, "https://school.example/?z=app&m=register", accountEdit.getText().toString(), passwordEdit.getText().toString(), passwordAgainEdit.getText().toString(), emailEdit.getText().toString(), selectedOrgId, new SendRegisterReceiver(this, new Handler()));
        SelvirelLog.info("YHSchoolRegActivity", "send requestRegistration");
    }

    /**
     * An empty province shows an alert and sends nothing; otherwise the school button stays
     * disabled until SendSchoolReceiver handles the result.
     */
    private void requestSchools(String province) {
        if(province.length() <= 0) {
            YHItools.showAlert(this,"提示","请先选择省份");
            return;
        }
        this.selectSchoolButton.setEnabled(false);
        ServiceLauncher.registerSchool(this, "http://school.example/?z=app&m=register&ac=provorg", province, new SendSchoolReceiver(this, new Handler()));
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, YHSchoolRegActivity.class);
        context.startActivity(intent);
    }

    /**
     * Writes the picked entry into target, and the listener tells the province case from the
     * school case by comparing target with provinceEdit. For a school pick, index must match
     * schoolsJson order. For example, picking the third school (index 2) reads orgid from
     * schoolsJson entry 2.
     */
    public void showOptionPicker(String title, final EditText target, String[] options) {
        final OptionPicker picker = new OptionPicker(this, options);
        picker.setCancelText("Cancel");
        picker.setCancelTextColor(getResources().getColor(R.color.white));
        picker.setSubmitText("Done");
        picker.setSubmitTextColor(getResources().getColor(R.color.white));
        picker.setTitleText(title);
        picker.setTitleTextColor(Color.BLACK);
        picker.setTopBackgroundColor(getResources().getColor(R.color.selvirel_text_blue_color));
        picker.setTopHeight(40);
        picker.setTitleTextColor(Color.BLACK);
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            public void onOptionPicked(int index, String item) {
                target.setText(item);

                // A school picked for another province no longer applies
                if (target == provinceEdit) {
                    schoolEdit.setText("");
                    selectedOrgId = null;
                // Only the school list carries org ids; remember the one that was picked
                } else if (null != schoolsJson) {
                    // A JSONException here, such as an entry with no orgid, is only printed and
                    // leaves selectedOrgId at its previous value.
                    try {
                        JSONObject obj = schoolsJson.getJSONObject(index);
                        selectedOrgId = obj.getString("orgid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        picker.show();
    }

    @Override
    public void onClick(View v) {
        // The school button reads the province from its field at click time, not from any stored
        // value.
        switch (v.getId()) {
            case R.id.select_province_btn:
                requestProvinces();
                break;
            case R.id.select_school_btn: {
                String province = this.provinceEdit.getText().toString();
                requestSchools(province);
                break;
            }
            case R.id.finish_registration_btn:
                submitRegistration();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yhschool_reg);
        ((TextView)findViewById(R.id.top_center)).setText("校内注册");
        findViewById(R.id.top_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.accountEdit = findViewById(R.id.input_registration_accout_et);
        this.passwordEdit = findViewById(R.id.input_registration_password_et);
        this.passwordAgainEdit = findViewById(R.id.input_registration_password_again_et);
        this.emailEdit = findViewById(R.id.input_registration_email_et);
        this.provinceEdit = findViewById(R.id.input_registration_province_et);
        this.schoolEdit = findViewById(R.id.input_registration_school_et);

        this.selectProvinceButton = findViewById(R.id.select_province_btn);
        this.selectSchoolButton = findViewById(R.id.select_school_btn);
        this.finishButton = findViewById(R.id.finish_registration_btn);
        this.selectProvinceButton.setOnClickListener(this);
        this.selectSchoolButton.setOnClickListener(this);
        this.finishButton.setOnClickListener(this);

    }

    /**
     * Re-enables the school button before any check, so it works again even on a non-200 code or a
     * null bundle. schoolsJson is replaced before the names are read, so a JSON error partway
     * through leaves the new list stored with no picker shown. On success, each entry's orgname
     * becomes an option in the same order; a false success shows faildesc as a toast.
     */
    private static class SendSchoolReceiver extends WeakRefResultReceiver<YHSchoolRegActivity> {

        public SendSchoolReceiver(YHSchoolRegActivity target, Handler handler) {
            super(target, handler);
        }

        @Override
        protected void handleResult(YHSchoolRegActivity target, int resultCode, Bundle resultData) {
            target.selectSchoolButton.setEnabled(true);
            if(resultCode == 200 && resultData !=null) {
                String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
                SelvirelLog.debug("YHSchoolRegActivity", "getprovince result:" + result);
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        JSONArray orgsJson = resultJson.getJSONArray("data");
                        target.schoolsJson = orgsJson;
                        ArrayList<String> schools = new ArrayList<>();
                        for(int i=0; i < orgsJson.length(); i++) {
                            JSONObject orgJson = orgsJson.getJSONObject(i);
                            schools.add(orgJson.getString("orgname"));
                        }
                        target.showOptionPicker("请选择学校", target.schoolEdit, schools.toArray(new String[schools.size()]));
                    } else {
                        String reason = resultJson.getString("faildesc");
                        AppUtils.showShortToast(target, reason);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Follows the same flow as SendSchoolReceiver, but data holds plain province strings. Nothing
     * is stored, since the province picker needs no id.
     */
    private static class SendProvinceReceiver extends WeakRefResultReceiver<YHSchoolRegActivity> {

        public SendProvinceReceiver(YHSchoolRegActivity target, Handler handler) {
            super(target, handler);
        }

        @Override
        protected void handleResult(YHSchoolRegActivity target, int resultCode, Bundle resultData) {
            target.selectProvinceButton.setEnabled(true);
            if(resultCode == 200 && resultData !=null) {
                String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
                SelvirelLog.debug("YHSchoolRegActivity", "getprovince result:" + result);
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        JSONArray provincesJson = resultJson.getJSONArray("data");
                        ArrayList<String> provinces = new ArrayList<>();
                        for(int i=0; i < provincesJson.length(); i++) {
                            String province = provincesJson.getString(i);
                            provinces.add(province);
                        }
                        target.showOptionPicker("请选择省份", target.provinceEdit, provinces.toArray(new String[provinces.size()]));
                    } else {
                        String reason = resultJson.getString("faildesc");
                        AppUtils.showShortToast(target, reason);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike the other two receivers, it ignores resultCode: any non-null bundle is parsed, and a
     * true success starts loginAfterRegister.
     */
    private static class SendRegisterReceiver extends WeakRefResultReceiver<YHSchoolRegActivity> {

        public SendRegisterReceiver(YHSchoolRegActivity target, Handler handler) {
            super(target, handler);
        }

        @Override
        protected void handleResult(YHSchoolRegActivity target, int resultCode, Bundle resultData) {
            // Dismissed first, so the dialog closes and the button works again on every path,
            // including a missing bundle.
            target.dismissLoadingDialog();
            target.finishButton.setEnabled(true);
            if (null == resultData) {
                AppUtils.showShortToastRes(target, R.string.request_inner_err);
                return;
            }

            // A result that is not valid JSON ends in a printed JSONException with no message to
            // the user.
            String result = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
            try {
                JSONObject resultJson = new JSONObject(result);
                if (resultJson.getBoolean("success")) {
                    target.loginAfterRegister();
                } else {
                    String reason = resultJson.getString("faildesc");
                    YHItools.showAlert(target, "注册失败", reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
