/*
 * Turns each app request (logins, registration, score upload, course, profile and banner lookups,
 * app update check) into an explicit Intent for SelviRelService and starts that service with it.
 * Each public method either builds its own intent or delegates to a sibling that does. An intent
 * carries one action string, one marker extra holding the int 0, the caller's ResultReceiver and
 * the call's arguments as extras. Every intent ends in startIntent, which calls startService only
 * when the context is not null. No state is shared between calls and no call order is required;
 * each method is a separate fire-and-forget request whose outcome is left to the service and the
 * receiver passed along.
 */
package com.selvirel.service;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.selvirel.entity.PersonalInfo;

/**
 * 服务任务加载类
 * 
 *
 */
public class ServiceLauncher {
    /**
     * 加载 账户不同的任务
     * 
     * @param context
     * @param action
     * @param ip
     * @param account
     * @param password
     * @param verifyKey
     * @param resultReceiver
     */
    private static void startLoginAction(final Context context,
            final String action, final String ip, final String account,
            final String password, final String verifyKey,
            final ResultReceiver resultReceiver) {
        // Every launcher builds an explicit intent for SelviRelService, so the action string alone
        // picks the task. Action strings and extra keys must match the service's keys exactly as
        // written, character for character, or the extra is simply absent there.
        final Intent intent = new Intent(context, SelviRelService.class);
        // The action comes from the caller. startLogin is the only caller shown, and it passes the
        // LoginActivity login action, so this helper serves that one task here.
        intent.setAction(action);
        // Marker extra holding the int 0. Launchers use one of three marker keys
        // (LoginRegisterService, ObtainResourceService, EXTRA_FROM_HTTP_DOWNLOAD_SERVER), always
        // with the same value 0. Only the choice of key differs between requests.
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        // ResultReceiver is Parcelable, so it can ride inside the intent to the service, which can
        // then answer the caller's receiver. Nothing here checks it for null. A null receiver is
        // stored as a null extra.
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        // The request address travels under REQUEST_IP. Null or empty strings are forwarded
        // unchanged, because no launcher validates its arguments.
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra("com.selvirel.activity.ARGUMENT_ACCOUNT", account);
        // Credentials go into the intent as plain string extras, exactly as the caller passed
        // them. No hashing or trimming happens here.
        intent.putExtra("com.selvirel.activity.ARGUMENT_PASSWORD", password);
        // The login type is the caller's verifyKey here, and fixed to "simplesubmit" in IP login
        // and in logout. QQ login and org login send no login type at all.
        intent.putExtra("com.selvirel.activity.ARGUMENT_LOGIN_TYPE", verifyKey);

        // Handing off to startIntent keeps the null-context guard in one place for every launcher.
        startIntent(context, intent);

    }

    /**
     * IP登录任务
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void startIpLogin(final Context context, final String ip,
            final ResultReceiver resultReceiver) {
        // IP login sends no account or password. It sends only the address, the fixed login type
        // and the receiver.
        final Intent intent = new Intent(context, SelviRelService.class);
        // This action has no LoginActivity segment, unlike the other login actions. Action strings
        // are compared as exact text, so copying a neighbour's pattern would produce a different
        // action.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_IP_LOGIN");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra("com.selvirel.activity.ARGUMENT_LOGIN_TYPE",
                "simplesubmit");

        startIntent(context, intent);
    }

    /**
     * 启动登录任务
     * 
     * @param context
     * @param account
     * @param password
     * @param resultReceiver
     */
    public static void startLogin(final Context context,final String ip, final String account,
            final String password, final String verifyKey,
            final ResultReceiver resultReceiver) {
        // Thin wrapper: it fixes the action and passes every argument through, verifyKey included,
        // to startLoginAction. The verifyKey ends up as the login type extra.
        startLoginAction(context, "com.selvirel.activity.LoginActivity.REQUEST_ACTION_LOGIN", ip,
                account, password, verifyKey, resultReceiver);
    }

    /**
     * 退出登录任务
     * 
     * @param context
     */
    public static void startLogout(final Context context, final String ip,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // Logout carries no account or password, only the address and the fixed login type.
        // Anything else the request needs has to come from outside this intent.
        intent.setAction("com.selvirel.activity.LoginActivity.REQUEST_ACTION_LOGOUT");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra("com.selvirel.activity.ARGUMENT_LOGIN_TYPE",
                "simplesubmit");
        startIntent(context, intent);
    }
    
    /**
     * QQ登陆服务器
     * @param context
     * @param ip
     * @param openId
     * @param resultReceiver
     */
    public static void startQqLogin(final Context context,final String ip,final String openId,final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // QQ login goes under the LoginActivity action namespace, like password login. It does not
        // use startLoginAction, so it adds no password and no login type.
        intent.setAction("com.selvirel.activity.LoginActivity.REQUEST_ACTION_QQ_LOGIN");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        // The QQ openId is sent under ARGUMENT_ACCOUNT, the same key password login uses for the
        // account name. Only the action tells the two apart.
        intent.putExtra("com.selvirel.activity.ARGUMENT_ACCOUNT", openId);
        startIntent(context, intent);
    }

    /**
     * 微信登陆服务器
     * @param context
     * @param openId
     * @param nickname
     * @param sex
     * @param avatar
     * @param resultReceiver
     */
    public static void startWxLogin(final Context context,final String openId,final String nickname,
            final String sex,final String avatar,final ResultReceiver resultReceiver) {
        // WeChat login is the only login that sends no REQUEST_IP extra. Whatever address it needs
        // is not supplied by this intent.
        final Intent intent = new Intent(context, SelviRelService.class);
        intent.setAction("com.selvirel.activity.LoginActivity.REQUEST_ACTION_WX_LOGIN");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.ARGUMENT_ACCOUNT", openId);
        // Unlike the other extras, nickname, sex and avatar use bare keys with no package prefix,
        // and they must be read back under these exact short names. The value sex is a String,
        // passed through unchanged.
        intent.putExtra("nickname", nickname);
        intent.putExtra("sex", sex);
        intent.putExtra("avatar", avatar);
        startIntent(context, intent);
    }

    /**
     * 微信开放接口(GET):用 code 换 access_token,或取用户信息
     * @param context
     * @param url
     * @param resultReceiver
     */
    public static void getWxInfo(final Context context,final String url,final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // The WeChat info request shares one action for both GET uses described above. The caller
        // builds the complete URL, query included, and this method adds nothing to it.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_GET_WX_INFO");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        // The full URL goes under REQUEST_IP, the key every other launcher uses for its server
        // address.
        intent.putExtra("com.selvirel.activity.REQUEST_IP", url);
        startIntent(context, intent);
    }

    /**
     * 启动注册任务
     *
     * @param context
     * @param account
     * @param password
     * @param passwordAgain
     * @param emailr
     * @param resultReceiver
     */
    public static void startRegistration(final Context context,final String ip,
            final String account, final String password,
            final String passwordAgain, final String emailr,String code,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // Registration builds its own intent rather than using startLoginAction, because it needs
        // the repeated password, the email and the code, and it has no login type.
        intent.setAction("com.selvirel.activity.RegistrationActivity.REQUEST_ACTION_REGISTRATION");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra("com.selvirel.activity.ARGUMENT_ACCOUNT", account);
        intent.putExtra("com.selvirel.activity.ARGUMENT_PASSWORD", password);
        // Both password entries are forwarded without comparison. For example, "abc" and "abd" are
        // both sent as given, so any match check happens elsewhere.
        intent.putExtra("com.selvirel.activity.ARGUMENT_PASSWORDAG", passwordAgain);
        intent.putExtra("com.selvirel.activity.ARGUMENT_EMALL", emailr);
        // The code parameter is the only one in this method not declared final, but it is just
        // read once, so that has no effect here.
        intent.putExtra("com.selvirel.activity.ARGUMENT_CODE", code);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);

        startIntent(context, intent);
    }

    /**
     * 学校注册
     * 
     * @param context
     * @param ip
     * @param account
     * @param password
     * @param passwordAgain
     * @param emailr
     * @param shoolid
     * @param resultReceiver
     */
    public static void startSchoolRegistration(final Context context,
            final String ip, final String account, final String password,
            final String passwordAgain, final String emailr,
            final String shoolid, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // School registration mirrors startRegistration with a different action. It drops the code
        // and adds the school id under ARGUMENT_SCHOOLID.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_REGISTER_SCHOOL_REG");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra("com.selvirel.activity.ARGUMENT_ACCOUNT", account);
        intent.putExtra("com.selvirel.activity.ARGUMENT_PASSWORD", password);
        intent.putExtra("com.selvirel.activity.ARGUMENT_PASSWORDAG", passwordAgain);
        intent.putExtra("com.selvirel.activity.ARGUMENT_EMALL", emailr);
        intent.putExtra("com.selvirel.activity.ARGUMENT_SCHOOLID", shoolid);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);

        startIntent(context, intent);
    }

    /**
     * 启动服务(context 为空时不启动)
     * 
     * @param context
     * @param intent
     */
    private static void startIntent(final Context context, final Intent intent) {
        // The guard only protects the startService call. The intent has already been built by the
        // time control reaches here.
        if (context != null) {
            // startService hands the intent to the system and returns at once. The launcher
            // finishes before the request is handled, so any result can only come back later
            // through the receiver inside the intent.
            context.startService(intent);
        }
    }
    
    /**
     * 头像路径
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void updateAvatarPath(final Context context,final String ip,final String urlAvatarPath,final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // Sends a new avatar path for the user. The path string is forwarded as given under
        // REQUEST_AVATAR_PATH.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_UPDATE_AVATAR_PATH");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra("com.selvirel.activity.REQUEST_AVATAR_PATH", urlAvatarPath);
        startIntent(context, intent);
    }

    /**
     * 上传口语测试分数
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void uploadSpeakPracticeScore(final Context context,
            final String ip, final String lessonId, final String totalscore,
            final String pron, final String tone, final String rhythm,
            final String scope, final String spendtimem, final String taget,
            final String testType, final String targetId,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // The score upload carries ten caller strings plus the address and the receiver. All of
        // them are String, so swapping two arguments, for example pron and tone, still compiles
        // and silently sends each value under the other's key.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_UPLOAD_SPREAK_PRACTICE_SECORE");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        // Scores stay text and are not parsed here. "85", "85.5" or "" reach the service exactly
        // as passed.
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_TOTAL",
                totalscore);
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_PRON",
                pron);
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_TONE",
                tone);
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_RHYTHM",
                rhythm);
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_SPENDTIME",
                spendtimem);
        // The lesson id key here is the same one getSpeakPracticeScore uses, so an upload and a
        // later lookup for the same lesson name it identically.
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_LESSON_ID",
                lessonId);
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_SCORE_SCOPE",
                scope);
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_TARGET",
                taget);
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_TESTTYPE",
                testType);
        // Extras live in a keyed Bundle, so the order of these puts does not matter. Putting the
        // same key twice would keep only the last value.
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_TARGETID",
                targetId);

        startIntent(context, intent);

    }
    
    /**
     * 获取QQ 昵称/头像
     * @param context
     * @param url
     * @param accessToken
     * @param resultReceiver
     */
    public static void getQqUidInfo(final Context context,
            final String url, final String accessToken,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // Asks for QQ nickname and avatar data. The caller supplies both the lookup address and
        // the access token.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_GET_QQ_UIDINFO");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        // The address of QQ's open id lookup travels under the REQUEST_IP key, like every request
        // address, and the access token under ARGUMENT_QQ_ACCESSTOKEN.
        intent.putExtra("com.selvirel.activity.REQUEST_IP", url);
        intent.putExtra("com.selvirel.activity.ARGUMENT_QQ_ACCESSTOKEN", accessToken);
        startIntent(context, intent);

    }

    /**
     * 获取排行信息
     * 
     * @param context
     * @param ip
     * @param lessonId
     * @param resultReceiver
     */
    public static void getScoreRank(final Context context, final String ip,
            final String lessonId, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // The ranking request needs only the address and the lesson id. The receiver gets whatever
        // ranking the service returns for that id.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_SCORE_RANK");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        // The lesson id is sent under the generic REQUEST_ID key, the same key the lesson lookups
        // use.
        intent.putExtra("com.selvirel.activity.REQUEST_ID", lessonId);

        startIntent(context, intent);
    }

    /**
     * 获取机构信息
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void getInstitutionInfo(final Context context,
            final String ip, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // Institution info takes no argument beyond the address. Any filter has to be part of that
        // address string.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_INSTITUTION_INFO");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);

    }

    /**
     * 机构登录
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     * @param account
     * @param password
     */
    public static void startOrgLogin(final Context context, final String ip,
            final ResultReceiver resultReceiver, final String account,
            final String password) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // Org login sits under the LoginActivity action namespace but sends account and password
        // without a login type.
        intent.setAction("com.selvirel.activity.LoginActivity.REQUEST_ACTION_ORG_LOGIN");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.ARGUMENT_ACCOUNT", account);
        intent.putExtra("com.selvirel.activity.ARGUMENT_PASSWORD", password);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        startIntent(context, intent);
    }

    /**
     * 查询机构
     */
    public static void queryOrg(final Context context, final String ip,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // The organisation query uses a LoginActivity action even though it carries no
        // credentials, only the address.
        intent.setAction("com.selvirel.activity.LoginActivity.REQUEST_ACTION_ORG_QUERY");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        startIntent(context, intent);
    }

    /**
     * 获取用户头像
     */
    public static void getUserAvatar(final Context context, final String ip,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // The user avatar request carries only the address. It is told apart from
        // getUserAvatarResource only by its marker key.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_USER_AVATAR");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);

    }

    /**
     * 获取轮播图信息
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void getBannerInfo(final Context context, final String ip,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_GET_BANNERINFO");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);
        
    }

    /**
     * 获取数据源菜单
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void fetchMenu(final Context context, final String ip,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // fetchMenu builds an intent identical to getUserAvatar's: same action, same marker
        // key, same extras.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_USER_AVATAR");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);

    }

    /**
     * 获取头像
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void getUserAvatarResource(final Context context, final String ip,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // The action is the same as getUserAvatar. The only difference is the
        // ObtainResourceService marker key in place of LoginRegisterService, so that key is what
        // separates the two requests.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_USER_AVATAR");
        intent.putExtra("com.isyab.service.ObtainResourceService", 0);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);

    }

    /**
     * 获取口语测试分数
     * 
     * @param context
     * @param ip
     * @param lessionId
     * @param resultReceiver
     */
    public static void getSpeakPracticeScore(final Context context,
            final String ip, final String lessionId,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // Fetches stored speaking scores. The lesson id uses the practice-score lesson key, not
        // REQUEST_ID, so it matches the upload request.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_GET_SPREAK_PRACTICE_SECORE");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra(
                "com.selvirel.activity.REQUEST_ACTION_SPAREK_PRACTICE_LESSON_ID",
                lessionId);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);

        startIntent(context, intent);

    }

    /**
     * 加载主页数据
     * 
     * @param context
     * @param resultReceiver
     */
    public static void getMainAllData(final Context context,final String ip,
            final String fileName, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        intent.setAction("com.selvirel.activity.MainActivity.REQUEST_ACTION_MAIN_ALL_DATA");
        // Main page data goes through the ObtainResourceService marker and names a file under
        // REQUEST_FILENAME, the same key getSpeakPackageAllData uses.
        intent.putExtra("com.isyab.service.ObtainResourceService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra("com.selvirel.activity.REQUEST_FILENAME", fileName);

        startIntent(context, intent);

    }

    /**
     * 单独课程页面
     * 
     * @param context
     * @param ip
     * @param lessionId
     * @param resultReceiver
     */
    public static void getOralLessonInfo(final Context context,
            final String ip, final String lessionId,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // getOralLessonInfo and getOralLessonsInfo build identical intents except for the action,
        // which differs only by the S in ORALLESSON versus ORALLESSONS.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_GET_ORALLESSON_INFO");
        intent.putExtra("com.isyab.service.ObtainResourceService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra("com.selvirel.activity.REQUEST_ID", lessionId);

        startIntent(context, intent);
    }

    /**
     * 单独课程页面
     * 
     * @param context
     * @param ip
     * @param lessionId
     * @param resultReceiver
     */
    public static void getOralLessonsInfo(final Context context,
            final String ip, final String lessionId,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_GET_ORALLESSONS_INFO");
        intent.putExtra("com.isyab.service.ObtainResourceService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        // The id goes under REQUEST_ID, the key shared with getOralLessonInfo, getOralCoursesInfo,
        // getSpeakCourseItem and getScoreRank.
        intent.putExtra("com.selvirel.activity.REQUEST_ID", lessionId);

        startIntent(context, intent);
    }

    /**
     * 课程内容
     * 
     * @param context
     * @param ip
     * @param lessionId
     * @param resultReceiver
     */
    public static void requestSpeakCourseItem(final Context context, final String ip,
            final String lessionId, final ResultReceiver resultReceiver) {
    	// Pure alias: every argument is passed straight to getSpeakCourseItem, so both names
    	// produce the same intent.
    	getSpeakCourseItem(context, ip, lessionId, resultReceiver);
    }

    /**
     * 具体课程
     * 
     * @param context
     * @param ip
     * @param lessionId
     * @param resultReceiver
     */
    public static void getOralCoursesInfo(final Context context,
            final String ip, final String lessionId,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_GET_ORALCOURSESINFO");
        // This course lookup sends an id under REQUEST_ID like the lesson lookups, but it uses the
        // LoginRegisterService marker rather than ObtainResourceService.
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra("com.selvirel.activity.REQUEST_ID", lessionId);

        startIntent(context, intent);
    }

    /**
     * 口语字体,全部课程
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void getOralCoursePkgInfo(final Context context,
            final String ip, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // The whole course package list needs only the address, with no id.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_GET_ORALCOURSEPKGINFO");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);
    }

    /**
     * 注册用户省份
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void registerProvince(final Context context,
            final String ip, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // Fetches the province list used in registration. The chosen province is then passed to
        // registerSchool.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_REGISTER_PROVICE");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);
    }

    /**
     * 阅读课程单独页面
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void readSingleCourse(final Context context,
            final String ip, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // The single reading course request passes no course id. Only the address is sent, so it
        // must identify the course.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_READ_SINGLE_COURSE");
        intent.putExtra("com.isyab.service.ObtainResourceService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);
    }

    /**
     * 阅读课程包全部信息
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void getReadCoursesPkgAllInfo(final Context context,
            final String ip, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // This action mixes upper and lower case. Intent actions are compared as exact strings, so
        // the case must stay as written.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_GET_ReadCoursesPkgAllINFO");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);
    }

    /**
     * 用户信息
     * 
     * @param context
     * @param ip
     * @param info
     * @param resultReceiver
     */
    public static void saveUserInfo(final Context context, final String ip,
            final PersonalInfo info, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_SAVE_USERINFO");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        // The PersonalInfo object goes into the extras whole. Intent only accepts it as a
        // Serializable or Parcelable value, so the entity has to stay one of those types.
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_SERIALIZ_OBJECT", info);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);
    }

    /**
     * 省份学校
     * 
     * @param context
     * @param ip
     * @param province
     * @param resultReceiver
     */
    public static void registerSchool(final Context context, final String ip,
            final String province, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_REGISTER_SCHOOL");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);
        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        // The province chosen from registerProvince's result is sent under ARGUMENT_PROVINCE to
        // get the schools of that province.
        intent.putExtra("com.selvirel.activity.ARGUMENT_PROVINCE", province);

        startIntent(context, intent);
    }

    /**
     * 课程列表
     * 
     * @param context
     * @param ip
     * @param lessionId
     * @param resultReceiver
     */
    public static void getSpeakCourseItem(final Context context,
            final String ip, final String lessionId,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        // The target of requestSpeakCourseItem. It uses the ObtainResourceService marker and sends
        // the lesson id under REQUEST_ID.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_SPREAK_COURSE_ITEM");
        intent.putExtra("com.isyab.service.ObtainResourceService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        intent.putExtra("com.selvirel.activity.REQUEST_ID", lessionId);

        startIntent(context, intent);
    }

    /**
     * 口语字体下的所有内容
     * 
     * @param context
     * @param ip
     * @param filename
     * @param resultReceiver
     */
    public static void getSpeakPackageAllData(final Context context,
            final String ip, final String filename,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_SPREAK_PACKAGE_ALL_DATA");
        intent.putExtra("com.isyab.service.ObtainResourceService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        // The file name is forwarded unchanged. Neither this method nor getMainAllData checks its
        // format or whether it is empty.
        intent.putExtra("com.selvirel.activity.REQUEST_FILENAME", filename);

        startIntent(context, intent);
    }

    /**
     * 口语页面
     * 
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void getSpeakPageData(final Context context,
            final String ip, final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_SPREAK_PAGE_DATA");
        // The only launcher that uses the EXTRA_FROM_HTTP_DOWNLOAD_SERVER marker key. The value is
        // still 0, as everywhere else.
        intent.putExtra("com.isyab.service.EXTRA_FROM_HTTP_DOWNLOAD_SERVER", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);

        startIntent(context, intent);
    }

    /**
     * app版本
     * 
     * @param context
     * @param ip
     * @param unids
     * @param versionCode
     * @param versionName
     * @param androidSDKCode
     * @param resultReceiver
     */
    public static void updateApp(final Context context, final String ip,
            final String unids, final String versionCode,
            final String versionName, final String androidSDKCode,
            final ResultReceiver resultReceiver) {
        final Intent intent = new Intent(context, SelviRelService.class);
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_UPDATE_APP");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        // Version and SDK values are sent as strings. An int such as 12 must be turned into "12"
        // by the caller, and no numeric check is made here.
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_UPDATE_APP_UNID", unids);
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_UPDATE_APP_VC",
                versionCode);
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_UPDATE_APP_VN",
                versionName);
        intent.putExtra("com.selvirel.activity.REQUEST_ACTION_UPDATE_APP_SYS",
                androidSDKCode);
        startIntent(context, intent);
    }

    /**
     * 获取用户信息
     * @param context
     * @param ip
     * @param resultReceiver
     */
    public static void getUserInfo(final Context context, final String ip,final ResultReceiver resultReceiver){
        final Intent intent = new Intent(context, SelviRelService.class);
        // The user info lookup sends only the address, so the user has to be identified by that
        // address or by state held outside this intent.
        intent.setAction("com.selvirel.activity.REQUEST_ACTION_GET_USERINFO");
        intent.putExtra("com.isyab.service.LoginRegisterService", 0);

        intent.putExtra("com.selvirel.activity.EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.selvirel.activity.REQUEST_IP", ip);
        startIntent(context, intent);

    }

}
