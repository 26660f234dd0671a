/*
 * Executes one network request on the scheduler thread, chosen by the intent's action, and reports
 * the outcome through the ResultReceiver. perform() reads the server address from the REQUEST_IP
 * extra and gathers that action's other extras. It then calls the matching method on api and sends
 * code 200 with the reply in a bundle, or code 0 with a null bundle when the call returns null. An
 * intent whose action matches no branch gets no reply at all.
 */
package com.selvirel.service.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.selvirel.entity.PersonalInfo;
import com.selvirel.util.FileUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GeneralRequestTask extends BaseTask {
    protected final Intent intent;
    protected final ResultReceiver receiver;

    /**
     * Only stores the intent and receiver; the request runs later, when the scheduler calls run(),
     * which also sets up api.
     */
    public GeneralRequestTask(final Context context, final Intent intent, final ResultReceiver receiver) {
        super("GeneralRequestTask");
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    protected void perform() {
        // With no intent nothing is sent to the receiver, so a caller waiting for a result code
        // never hears back.
        if (intent == null) {
            Log.e("GeneralRequestTask", "performExecute mIntent = null");
            return;
        }

        // A null action fails every constant.equals(action) test below, so it falls through with
        // no reply.
        String action = intent.getAction();
        Bundle resultBundle = new Bundle();
        // A missing address becomes the empty string here, whereas LoginRegisterTask leaves it
        // null.
        String request_ip = intent.hasExtra("com.selvirel.activity.REQUEST_IP")
                ? intent.getStringExtra("com.selvirel.activity.REQUEST_IP") : "";

        // Registration posts six form fields: the account, both password entries, email, the typed
        // code and the fixed register_mode "authority". Absent extras give null values in the
        // pairs.
        if ("com.selvirel.activity.RegistrationActivity.REQUEST_ACTION_REGISTRATION".equals(action)) {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", intent.getStringExtra("com.selvirel.activity.ARGUMENT_ACCOUNT")));
            params.add(new BasicNameValuePair("password", intent.getStringExtra("com.selvirel.activity.ARGUMENT_PASSWORD")));
            params.add(new BasicNameValuePair("password2", intent.getStringExtra("com.selvirel.activity.ARGUMENT_PASSWORDAG")));
            params.add(new BasicNameValuePair("email", intent.getStringExtra("com.selvirel.activity.ARGUMENT_EMALL")));
            params.add(new BasicNameValuePair("register_mode", "authority"));
            params.add(new BasicNameValuePair("authcode", intent.getStringExtra("com.selvirel.activity.ARGUMENT_CODE")));
            // postForm is also used by the school registration branch with a different
            // parameter list.
            final String response = api.postForm(request_ip, params);
            // Every branch follows this shape: a non-null reply is sent with code 200, and null is
            // sent as code 0 with no bundle. Receivers must therefore check the code before
            // reading the bundle.
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.LoginActivity.REQUEST_ACTION_LOGIN".equals(action)) {
            final String username = intent.getStringExtra("com.selvirel.activity.ARGUMENT_ACCOUNT");
            final String password = intent.getStringExtra("com.selvirel.activity.ARGUMENT_PASSWORD");
            // The login type extra is passed straight through as login_mode, alongside address,
            // account and password.
            final String login_mode = intent.getStringExtra("com.selvirel.activity.ARGUMENT_LOGIN_TYPE");
            final String response = api.login(request_ip, username, password, login_mode);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_IP_LOGIN".equals(action)) {
            // IP login needs nothing but the address.
            final String response = api.loginByIp(request_ip);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.LoginActivity.REQUEST_ACTION_QQ_LOGIN".equals(action)) {
            final String username = intent.getStringExtra("com.selvirel.activity.ARGUMENT_ACCOUNT");
            // QQ login sends only the account extra; request_ip is not passed to this call.
            final String response = api.sendQQLogin(username);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.LoginActivity.REQUEST_ACTION_WX_LOGIN".equals(action)) {
            final String username = intent.getStringExtra("com.selvirel.activity.ARGUMENT_ACCOUNT");
            // These three extras use plain keys ("nickname", "sex", "avatar") without the
            // com.selvirel.activity prefix the other extras carry.
            final String nickname = intent.getStringExtra("nickname");
            final String sex = intent.getStringExtra("sex");
            final String headimg = intent.getStringExtra("avatar");
            // sendWxLogin takes avatar, nickname, account, sex in that order, which differs from
            // the order they are read; it also gets no address.
            final String response = api.sendWxLogin(headimg, nickname, username, sex);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.LoginActivity.REQUEST_ACTION_ORG_QUERY".equals(action)) {
            // The organisation query sends only the address.
            final String response = api.queryOrg(request_ip);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.LoginActivity.REQUEST_ACTION_ORG_LOGIN".equals(action)) {
            final String username = intent.getStringExtra("com.selvirel.activity.ARGUMENT_ACCOUNT");
            final String password = intent.getStringExtra("com.selvirel.activity.ARGUMENT_PASSWORD");
            // Organisation login goes through loginLibrary with address, account and password.
            final String response = api.loginLibrary(request_ip, username, password);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_USER_AVATAR".equals(action)
                || "com.selvirel.activity.REQUEST_ACTION_GET_BANNERINFO".equals(action)) {
            // Both USER_AVATAR and GET_BANNERINFO land here and make the same fetchList call.
            // LoginRegisterTask answers the same USER_AVATAR action name with downloadHeadXml
            // instead.
            final String response = api.fetchList(request_ip);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if("com.selvirel.activity.LoginActivity.REQUEST_ACTION_LOGOUT".equals(action)) {
            // Logout sends only the address.
            final String response = api.logout(request_ip);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_INSTITUTION_INFO".equals(action)) {
            // INSTITUTION_INFO, GET_ORALCOURSEPKGINFO and GET_ReadCoursesPkgAllINFO all make the
            // same fetchInfo call with only the address.
            final String response = api.fetchInfo(request_ip);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_UPDATE_AVATAR_PATH".equals(action)) {
            final String filePath = intent.getStringExtra("com.selvirel.activity.REQUEST_AVATAR_PATH");
            // The path extra names a local file for uploadAvatar to send; the server's reply comes
            // back under RESPONSE_RESULT.
            final String response = api.uploadAvatar(request_ip, filePath);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_UPLOAD_MAIN_RECODER_PATH".equals(action)) {
            final String filePath = intent.getStringExtra("com.selvirel.activity.REQUEST_RECODER_PATH");
            // Same shape as the avatar upload, but with the recording path extra and
            // uploadRecording.
            final String response = api.uploadRecording(request_ip, filePath);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        }else if ("com.selvirel.activity.REQUEST_ACTION_UPLOAD_SPREAK_PRACTICE_SECORE".equals(action)) {
            // All ten score fields arrive as string extras and are passed on as strings, with no
            // parsing or range checks here.
            final String lessonId = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_LESSON_ID");
            final String total = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_TOTAL");
            final String pron = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_PRON");
            final String rhythm = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_RHYTHM");
            final String scope = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_SCOPE");
            final String spendtime = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_SPENDTIME");
            final String tone = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_TONE");
            final String target = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_TARGET");
            final String targetid = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_TARGETID");
            final String testtype = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_TESTTYPE");
            // submitTestResult takes tone before rhythm, not in the order the extras are read; keep
            // this argument order when editing.
            final String response = api.submitTestResult(request_ip, lessonId, total, pron, tone, rhythm, scope, spendtime, target, targetid, testtype);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        }else if ("com.selvirel.activity.REQUEST_ACTION_GET_SPREAK_PRACTICE_SECORE".equals(action)) {
            final String lessonId = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_LESSON_ID");
            // The reply is stored under RESPONSE_SAVE_PATH rather than RESPONSE_RESULT, the only
            // branch in this class to use that key. The lesson directory tells the call where to
            // save.
            final String response = api.downloadLessonScore(request_ip, lessonId, FileUtils.getLessonDir());
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_SAVE_PATH", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_SCORE_RANK".equals(action)) {
            final String id = intent.getStringExtra("com.selvirel.activity.REQUEST_ID");
            // This call also takes the lesson directory, yet the reply goes under RESPONSE_RESULT,
            // not RESPONSE_SAVE_PATH.
            final String response = api.downloadLessonRank(request_ip, id, FileUtils.getLessonDir());
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_GET_USERINFO".equals(action)) {
            // Fetching user info needs only the address.
            final String response = api.fetchUserInfo(request_ip);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_SAVE_USERINFO".equals(action)) {
            // getSerializableExtra returns null when the extra is missing, and that null is passed
            // to submitProfile. A value of another type makes the cast throw; the scheduler only
            // logs that, and no reply is sent.
            PersonalInfo pi = (PersonalInfo) intent.getSerializableExtra("com.selvirel.activity.EXTRA_RESULT_SERIALIZ_OBJECT");
            final String response = api.submitProfile(request_ip, pi);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_GET_ORALCOURSEPKGINFO".equals(action)) {
            final String response = api.fetchInfo(request_ip);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_GET_ReadCoursesPkgAllINFO".equals(action)) {
            final String response = api.fetchInfo(request_ip);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_GET_ORALCOURSESINFO".equals(action)) {
            final String id = intent.getStringExtra("com.selvirel.activity.REQUEST_ID");
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            // Sends a single form field, id, through postFormData, which is a different method
            // from the postForm used by both registration branches.
            params.add(new BasicNameValuePair("id", id));
            final String response = api.postFormData(request_ip, params);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_UPDATE_APP".equals(action)) {
            String unid = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_UPDATE_APP_UNID");
            String vc = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_UPDATE_APP_VC");
            String vn = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_UPDATE_APP_VN");
            String sys = intent.getStringExtra("com.selvirel.activity.REQUEST_ACTION_UPDATE_APP_SYS");
            // The app's four version strings go to submitVersion in the order they are read.
            final String response = api.submitVersion(request_ip, unid, vc, vn, sys);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_REGISTER_PROVICE".equals(action)) {
            // Fetching the province list needs only the address.
            final String response = api.fetchProvinces(request_ip);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_REGISTER_SCHOOL".equals(action)) {
            String provinceid = intent.getStringExtra("com.selvirel.activity.ARGUMENT_PROVINCE");
            // Fetches the school list for the province id chosen earlier.
            final String response = api.fetchByProvince(request_ip, provinceid);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_REGISTER_SCHOOL_REG".equals(action)) {
            // School registration sends the same first four fields as the plain registration
            // branch, then orgid from the school extra; register_mode and authcode are left out.
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", intent.getStringExtra("com.selvirel.activity.ARGUMENT_ACCOUNT")));
            params.add(new BasicNameValuePair("password", intent.getStringExtra("com.selvirel.activity.ARGUMENT_PASSWORD")));
            params.add(new BasicNameValuePair("password2", intent.getStringExtra("com.selvirel.activity.ARGUMENT_PASSWORDAG")));
            params.add(new BasicNameValuePair("email", intent.getStringExtra("com.selvirel.activity.ARGUMENT_EMALL")));
            params.add(new BasicNameValuePair("orgid", intent.getStringExtra("com.selvirel.activity.ARGUMENT_SCHOOLID")));
            final String response = api.postForm(request_ip, params);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_GET_QQ_UIDINFO".equals(action)) {
            final String accessToken = intent.getStringExtra("com.selvirel.activity.ARGUMENT_QQ_ACCESSTOKEN");
            // The QQ access token goes with the address to fetchQqOpenId.
            final String response = api.fetchQqOpenId(request_ip, accessToken);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        } else if ("com.selvirel.activity.REQUEST_ACTION_GET_WX_INFO".equals(action)) {
            // The WX info request is a GET to the given address with nothing else attached.
            final String response = api.fetchGet(request_ip);
            if (response != null) {
                resultBundle.putString("com.selvirel.activity.RESPONSE_RESULT", response);
                receiver.send(200, resultBundle);
            } else {
                receiver.send(0, null);
            }
        }
    }
}
