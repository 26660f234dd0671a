/*
 * Wraps single calls to CalisApi (logins, profile and version submits, list and info queries, form
 * posts, uploads) and DownloadApi (file and lesson downloads) so that each returns a String or
 * null. Every method creates a fresh api object, makes one call with its own arguments (plus a
 * fixed literal for the two lesson downloads) and returns that call's result. Any Exception is
 * caught, logged under the tag "LoginRegisterHelper" and turned into null, so callers cannot tell
 * a failure from a null the api returned itself. The class holds no fields, so its methods share
 * no state here and need no call order.
 */
package com.selvirel.service;

import android.util.Log;

import com.selvirel.crypto.CalisApi;
import com.selvirel.crypto.DownloadApi;
import com.selvirel.entity.PersonalInfo;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * 包装 API 调用的辅助类，出现异常时记录日志并返回 null
 **/
public class LoginRegisterHelper {

	/**
	 * Forwards all eleven strings to CalisApi.submitTestResult in the same order without checking
	 * or converting them, so score values such as total, pron and tone arrive exactly as the
	 * caller formatted them.
	 */
	public String submitTestResult(String url, String lessonId, String total, String pron, String tone,
			String rhythm, String scope, String spendTime, String target, String targetId, String testType) {
		try {
			// Each wrapper builds its own api object for its one call, and nothing created here is
			// stored after the method returns.
			CalisApi calis = new CalisApi("");
			return calis.submitTestResult(url, lessonId, total, pron, tone, rhythm, scope, spendTime, target, targetId,
					testType);
		} catch (Exception e) {
			// The message holds only the exception's toString, with no stack trace; the caller
			// learns of the failure only through the null return.
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns CalisApi.uploadRecording(url, filePath), or null if it throws.
	 */
	public String uploadRecording(String url, String filePath) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.uploadRecording(url, filePath);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * downloadToRoot makes the same DownloadApi.downloadToRoot call, so the two differ only in
	 * name.
	 */
	public String downloadHeadXml(String url, String fileName) {
		try {
			DownloadApi api = new DownloadApi("");
			return api.downloadToRoot(url, fileName);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * The literal "score" is the fourth argument. downloadLessonRank makes the same call with "rank".
	 */
	public String downloadLessonScore(String url, String lessonId, String dir) {
		try {
			DownloadApi api = new DownloadApi("");
			return api.downloadLesson(url, lessonId, dir, "score");
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns CalisApi.fetchProvinces(url), or null on exception.
	 */
	public String fetchProvinces(String url) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchProvinces(url);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * lessonId and dir reach DownloadApi.downloadLesson unchecked, so a null value is dealt with
	 * there, and anything it throws becomes null here.
	 */
	public String downloadLessonRank(String url, String lessonId, String dir) {
		try {
			DownloadApi api = new DownloadApi("");
			return api.downloadLesson(url, lessonId, dir, "rank");
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns CalisApi.fetchByProvince(url, province), or null on exception.
	 */
	public String fetchByProvince(String url, String province) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchByProvince(url, province);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * fetchList and fetchUserInfo both call CalisApi.fetchList with the same argument, so they
	 * give the same result for the same input.
	 */
	public String fetchList(String url) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchList(url);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Failures are logged with the same tag and prefix as in fetchList, so a failure in either
	 * method looks the same in the log.
	 */
	public String fetchUserInfo(String url) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchList(url);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns null when downloadToRoot throws; fileName is used as given, with no path checks
	 * here.
	 */
	public String downloadToRoot(String url, String fileName) {
		try {
			DownloadApi api = new DownloadApi("");
			return api.downloadToRoot(url, fileName);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns DownloadApi.downloadTo(url, dir), or null on exception.
	 */
	public String downloadTo(String url, String dir) {
		try {
			DownloadApi api = new DownloadApi("");
			return api.downloadTo(url, dir);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Arguments go to DownloadApi.downloadItem in the order received.
	 */
	public String downloadItem(String url, String id, String dir) {
		try {
			DownloadApi api = new DownloadApi("");
			return api.downloadItem(url, id, dir);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Takes the same url, id and dir as downloadItem but calls DownloadApi.downloadTestItem
	 * instead.
	 */
	public String downloadTestItem(String url, String id, String dir) {
		try {
			DownloadApi api = new DownloadApi("");
			return api.downloadTestItem(url, id, dir);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * The PersonalInfo object is passed on whole; none of its fields are read or checked here.
	 */
	public String submitProfile(String url, PersonalInfo info) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.submitProfile(url, info);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns the text from CalisApi.fetchInfo(url), or null if that call throws.
	 */
	public String fetchInfo(String url) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchInfo(url);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Only a URL is passed, so any destination for the download is decided inside
	 * DownloadApi.downloadAuto.
	 */
	public String downloadAuto(String url) {
		try {
			DownloadApi api = new DownloadApi("");
			return api.downloadAuto(url);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns CalisApi.loginByIp(url), or null on exception.
	 */
	public String loginByIp(String url) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.loginByIp(url);
		} catch (Exception e) {
			// Unlike the other wrappers this logs at debug level with the prefix "error:", so the
			// failure does not appear under an error-only log filter.
			Log.d("LoginRegisterHelper", "error:" + e);
			return null;
		}

	}

	/**
	 * The four arguments go to CalisApi.login in the order received, with the user name second.
	 */
	public String login(String url, String username, String password, String loginSubmit) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.login(url, username, password, loginSubmit);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String logout(String url) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.logout(url);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}

	}

	/**
	 * The library card number and password are forwarded unchanged as the second and third
	 * arguments.
	 */
	public String loginLibrary(String url, String libcardno, String password) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.loginLibrary(url, libcardno, password);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}

	}

	/**
	 * Returns CalisApi.queryOrg(url), or null if it throws.
	 */
	public String queryOrg(String url) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.queryOrg(url);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Only the user id is sent from here; no URL is passed to CalisApi.sendQQLogin.
	 */
	public String sendQQLogin(String userId) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.sendQQLogin(userId);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * The access token is passed as given to CalisApi.fetchQqOpenId together with the url.
	 */
	public String fetchQqOpenId(String url, String accessToken) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchQqOpenId(url, accessToken);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * The wrapper name differs from the call it makes: it forwards to CalisApi.fetchByGet.
	 */
	public String fetchGet(String url) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchByGet(url);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * The parameter list is passed through to postForm and is not read here. postFormData does the
	 * same with CalisApi.postFormData.
	 */
	public String postForm(String url, ArrayList<NameValuePair> params) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.postForm(url, params);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * As with sendQQLogin no URL is passed; the values go in the order avatar, nickname, openId,
	 * sex.
	 */
	public String sendWxLogin(String avatar, String nickname, String openId, String sex) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.sendWxLogin(avatar, nickname, openId, sex);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String postFormData(String url, ArrayList<NameValuePair> params) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.postFormData(url, params);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Sends the id and the three version values, in this order, through CalisApi.submitVersion.
	 */
	public String submitVersion(String url, String id, String versionCode, String versionName, String sdkLevel) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.submitVersion(url, id, versionCode, versionName, sdkLevel);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Same shape as uploadRecording, but the file path goes to CalisApi.uploadAvatar.
	 */
	public String uploadAvatar(String url, String filePath) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.uploadAvatar(url, filePath);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}
}
