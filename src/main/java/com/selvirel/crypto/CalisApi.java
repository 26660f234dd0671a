/*
 * Wraps the app's HTTP calls. Each method builds a list of form pairs and turns it into a request
 * through the inherited buildPostRequest or buildUploadRequest, or into a plain HttpGet. It then
 * runs the request on a new NetworkTask with a new StringResponseParser and returns the parsed
 * string to the caller. The calls share no state here beyond the base URL handed to the parent.
 * The QQ and wx logins sign their id with the nested Signature, which fixes a timestamp and token
 * once, when it is built.
 */
package com.selvirel.crypto;

import android.text.TextUtils;

import com.selvirel.entity.PersonalInfo;
import com.selvirel.io.parser.StringResponseParser;
import com.selvirel.util.SelvirelLog;
import com.selvirel.util.ServerSetting;
import com.selvirel.util.Md5Util;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

/**
 * 通用网络请求接口
 */
public class CalisApi extends RequestBuilder {

    /**
     * The base URL goes to RequestBuilder; this class stores nothing of its own.
     */
    public CalisApi(String baseUrl) {
        super(baseUrl);
    }


    /**
     * Posts an empty form, so only the URL decides what comes back.
     */
    public String fetchProvinces(String url) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Sends one pair, province, with the caller's value unchanged, even when it is null or empty.
     */
    public String fetchByProvince(String url, String province) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("province", province));
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    public String fetchList(String url) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * The form starts with profilesubmit=profilesubmit and ends with
     * profilesubmit=update_profilesubmit, and both pairs are sent in that order. Between them come
     * real name, QQ, email, sex and nickname, each added only when TextUtils.isEmpty is false, so
     * a blank field sends no key at all. info must be non-null, because its getters run first.
     */
    public String submitProfile(String url, PersonalInfo info) {
        String realName = info.getName();
        String email = info.getEmail();
        String nickname = info.getNickname();
        String qq = info.getQq();
        String sex = info.getSex();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("profilesubmit",
                "profilesubmit"));
        if (!TextUtils.isEmpty(realName)) {
            params.add(new BasicNameValuePair("realname",
                    realName));
        }
        if (!TextUtils.isEmpty(qq)) {
            params.add(new BasicNameValuePair("qq", qq));
        }
        if (!TextUtils.isEmpty(email)) {
            params.add(new BasicNameValuePair("email", email));
        }
        if (!TextUtils.isEmpty(sex)) {
            params.add(new BasicNameValuePair("sex", sex));
        }
        if (!TextUtils.isEmpty(nickname)) {
            params.add(new BasicNameValuePair("nickname",
                    nickname));
        }
        params.add(new BasicNameValuePair("profilesubmit",
                "update_profilesubmit"));
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Posts an empty form to url.
     */
    public String loginByIp(String url) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Sends username, password and loginsubmit in that order; unlike loginLibrary, the submit
     * value comes from the caller.
     */
    public String login(String url, String username, String password, String loginSubmit) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("loginsubmit", loginSubmit));
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Posts an empty form to url.
     */
    public String logout(String url) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Library-card login sends the card number and password, with loginsubmit fixed to the string
     * loginsubmit.
     */
    public String loginLibrary(String url, String libcardno, String password) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("libcardno", libcardno));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("loginsubmit", "loginsubmit"));
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Posts an empty form to url.
     */
    public String queryOrg(String url) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Ignores any caller URL and posts id, ts and tk to the fixed QQ login endpoint. ts and tk
     * come from one Signature, so the timestamp that is sent and logged is the one the token was
     * built from.
     */
    public String sendQQLogin(String userid) {
        Signature signature = new Signature(userid);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", userid));
        params.add(new BasicNameValuePair("ts", signature.getTimestamp()));
        params.add(new BasicNameValuePair("tk", signature.getToken()));
        // Logs the id and timestamp only, not the token.
        SelvirelLog.debug("GeneralRequestApi", "sendQQLoginRequest id:" + userid + " ,ts:" + signature.getTimestamp());
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(
                buildPostRequest("http://api.speaking.example/?z=app&m=login&mode=qq", params),
                new StringResponseParser());
    }

    /**
     * Posts the access token, with unionid set to "1", to url.
     */
    public String fetchQqOpenId(String url, String accessToken) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("unionid", "1"));
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Sends a form the caller built, unchanged; the body is the same as postFormData.
     */
    public String postForm(String url, ArrayList<NameValuePair> params) {
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Posts an empty form to url.
     */
    public String fetchInfo(String url) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Signs openid and posts it as id, together with nickname, sex, avatar (from headimgurl), ts
     * and tk, to the fixed wx login endpoint.
     */
    public String sendWxLogin(String headimgurl, String nickname, String openid, String sex) {
        Signature signature = new Signature(openid);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", openid));
        params.add(new BasicNameValuePair("nickname", nickname));
        params.add(new BasicNameValuePair("sex", sex));
        params.add(new BasicNameValuePair("avatar", headimgurl));
        params.add(new BasicNameValuePair("ts", signature.getTimestamp()));
        params.add(new BasicNameValuePair("tk", signature.getToken()));
        // This log goes through the SDK's Log class, not SelvirelLog, and records only the
        // endpoint.
        Log.d("GeneralRequestApi", "sendWxLoginRequest:"
                + "http://api.speaking.example/?z=app&m=login&mode=wx");
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(
                buildPostRequest("http://api.speaking.example/?z=app&m=login&mode=wx", params),
                new StringResponseParser());
    }

    /**
     * The only GET in this class: the URL is first passed through ServerSetting.route, and no
     * parameters are added.
     */
    public String fetchByGet(String url) {
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(new HttpGet(ServerSetting.route(url)),
                new StringResponseParser());
    }

    public String postFormData(String url, ArrayList<NameValuePair> params) {
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Posts id, vc, vn and sys as given; none of them is checked for empty.
     */
    public String submitVersion(String url, String id, String vc, String vn, String sys) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("vc", vc));
        params.add(new BasicNameValuePair("vn", vn));
        params.add(new BasicNameValuePair("sys", sys));
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    /**
     * Hands the file path to buildUploadRequest; the body is the same as uploadRecording.
     */
    public String uploadAvatar(String url, String filePath) {
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildUploadRequest(url, filePath),
                new StringResponseParser());
    }

    /**
     * Every value except tone is sent even when null or empty; tone is added only when it is
     * non-empty. The pairs go out as lid, pron, tone, rhythm, total, scope, spendtime, target,
     * targetid, testtype, which is not the parameter order.
     */
    public String submitTestResult(String url, String lid, String total, String pron, String tone, String rhythm, String scope, String spendtime, String target, String targetid, String testtype) {

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("lid", lid));
        params.add(new BasicNameValuePair("pron", pron));
        if (!TextUtils.isEmpty(tone)) {
            params.add(new BasicNameValuePair("tone", tone));
        }
        params.add(new BasicNameValuePair("rhythm", rhythm));
        params.add(new BasicNameValuePair("total", total));
        params.add(new BasicNameValuePair("scope", scope));
        params.add(new BasicNameValuePair("spendtime", spendtime));
        params.add(new BasicNameValuePair("target", target));
        params.add(new BasicNameValuePair("targetid", targetid));
        params.add(new BasicNameValuePair("testtype", testtype));
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildPostRequest(url, params),
                new StringResponseParser());
    }

    public String uploadRecording(String url, String path) {
        NetworkTask<String> task = new NetworkTask<String>();
        return task.execute(buildUploadRequest(url, path),
                new StringResponseParser());
    }

    /**
     * 登录请求签名：时间戳（秒）与 MD5(用户 id + 时间戳 + 盐)
     */
    public static class Signature {
        private String userId;
        private String timestamp;
        private String token;

        /**
         * sign runs only here, so one Signature keeps the same timestamp and token for its whole
         * life; a fresh timestamp needs a new instance.
         */
        public Signature(String userId) {
            this.userId = userId;
            this.sign();
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getToken() {
            return token;
        }

        /**
         * The timestamp is whole seconds, so 1234567890123 ms gives "1234567890". The token is the
         * Md5Util MD5 of userId, the timestamp and a fixed salt joined with no separator; for id
         * "42", the hashed text begins "421234567890".
         */
        protected void sign() {
            this.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            this.token = Md5Util.getStringMd5(this.userId + this.timestamp + "SIGN_SALT_PLACEHOLDER");
        }
    }
}
