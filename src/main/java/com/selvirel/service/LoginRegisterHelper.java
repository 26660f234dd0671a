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
	 * Passes all eleven arguments, in the same order, to CalisApi.submitTestResult. Any exception
	 * is logged and turned into null, so a null result means either a thrown exception or a null
	 * from the call itself.
	 */
	public String encryptRecord(String keyVersion, String str1, String salt, String str3, String timestampOffset,
			String str5, String str6, String str7, String str8, String str9, String str10) {
		try {
			// Every method builds a new API object with an empty-string argument, so no instance
			// is shared between calls or threads.
			CalisApi calis = new CalisApi("");
			return calis.submitTestResult(keyVersion, str1, salt, str3, timestampOffset, str5, str6, str7, str8, str9,
					str10);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns CalisApi.uploadImage(first, second), or null if it throws.
	 */
	public String encryptPair(String first, String second) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.uploadImage(first, second);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * encryptKeyed makes the same DownloadApi.downloadToFolder call, so the two differ only in
	 * parameter names.
	 */
	public String encryptCredentials(String user, String password) {
		try {
			DownloadApi calis = new DownloadApi("");
			return calis.downloadToFolder(user, password);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * The literal "score" is the fourth argument. encryptRank makes the same call with "rank".
	 */
	public String encryptScore(String token, String fileId, String lessonId) {
		try {
			DownloadApi calis = new DownloadApi("");
			return calis.downloadLesson(token, fileId, lessonId, "score");
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns CalisApi.fetchUrl(fileId), or null on exception.
	 */
	public String encryptToken(String fileId) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchUrl(fileId);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String encryptRank(String token, String fileId, String lessonId) {
		try {
			DownloadApi calis = new DownloadApi("");
			return calis.downloadLesson(token, fileId, lessonId, "rank");
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns CalisApi.fetchByProvince(random, str1), or null on exception.
	 */
	public String decryptPair(String random, String str1) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchByProvince(random, str1);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * decryptValue and decryptText both call CalisApi.fetchList with the same argument, so they
	 * give the same result for the same input.
	 */
	public String decryptValue(String data) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchList(data);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String decryptText(String data) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchList(data);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String encryptKeyed(String user, String secret) {
		try {
			DownloadApi calis = new DownloadApi("");
			return calis.downloadToFolder(user, secret);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns DownloadApi.downloadTo(random, str1), or null on exception.
	 */
	public String decryptKeyed(String random, String str1) {
		try {
			DownloadApi calis = new DownloadApi("");
			return calis.downloadTo(random, str1);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Arguments go to DownloadApi.downloadQuestion in the order received.
	 */
	public String signRequest(String version, String userAgent, String str2) {
		try {
			DownloadApi calis = new DownloadApi("");
			return calis.downloadQuestion(version, userAgent, str2);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String signParams(String passportId, String applicationId, String str2) {
		try {
			DownloadApi calis = new DownloadApi("");
			return calis.downloadAudio(passportId, applicationId, str2);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * The PersonalInfo object is handed over as is.
	 */
	public String encryptPersonalInfo(String imageToken, PersonalInfo info) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.submitProfile(imageToken, info);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String encryptSingle(String password) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchInfo(password);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String hashString(String data) {
		try {
			DownloadApi calis = new DownloadApi("");
			return calis.downloadAuto(data);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * This is the only wrapper that logs at debug level with an "error:" prefix. Error-level log
	 * filters will not show its failures.
	 */
	public String decodeString(String encoded) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchStatus(encoded);
		} catch (Exception e) {
			Log.d("LoginRegisterHelper", "error:" + e);
			return null;
		}

	}

	/**
	 * The four arguments go to CalisApi.login in the order received, with month second.
	 */
	public String encryptQuad(String first, String month, String second, String third) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.login(first, month, second, third);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String encryptSingleField(String name) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchResource(name);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}

	}

	public String encryptTriple(String first, String latest, String reset) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.loginLibrary(first, latest, reset);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}

	}

	public String decryptSingle(String random) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.fetchHistory(random);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String decryptSingleField(String name) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.sendQQLogin(name);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String decryptPairAlt(String random, String str1) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.loginWithToken(random, str1);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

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
	 * The parameter list is passed through to postForm and is not read here. signForm does the
	 * same with postFormData.
	 */
	public String encryptForm(String userId, ArrayList<NameValuePair> parameters) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.postForm(userId, parameters);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String encryptQuadRequest(String email, String username, String fileId, String adminUserId) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.sendWxLogin(email, username, fileId, adminUserId);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String signForm(String random, ArrayList<NameValuePair> pairs) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.postFormData(random, pairs);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	/**
	 * Returns CalisApi.submitVersion with the five arguments in order, or null on exception.
	 */
	public String encryptQuint(String random, String str1, String str2, String secret, String str4) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.submitVersion(random, str1, str2, secret, str4);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}

	public String decryptCredentials(String user, String token) {
		try {
			CalisApi calis = new CalisApi("");
			return calis.uploadFile(user, token);
		} catch (Exception e) {
			Log.e("LoginRegisterHelper", "err:" + e);
			return null;
		}
	}
}
