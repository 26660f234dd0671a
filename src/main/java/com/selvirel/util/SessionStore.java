/*
 * Keeps login session data: an in-memory cookie map built from server responses, and user settings
 * in three preference files named account, info_name and properties. The user name and password
 * live in info_name under keys that are themselves kept in account: the constructor calls
 * saveCredential for selvirel_u and selvirel_p, and getUserKey and getPasswordKey read those
 * values back. Stored values are encrypted with the nested RC4 helper and written as lowercase
 * hex, and decrypt reverses this with the same key. Since only getInstance constructs the store,
 * those keys are written before any user name or password is saved.
 */
package com.selvirel.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selvirel.SelviRelApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 管理cookie同时进行用户名和密码的加密存储
 * SharePreference存储用户登录信息
 */
public class SessionStore {
    private static SessionStore instance;
    /**
     * Lives only in memory; it is filled by storeCookies and storeCookieList, a later entry with
     * the same name overwrites an earlier one, and the map is lost when the process ends.
     */
    private Map<String, String> cookies = new HashMap<String, String>();

    private SessionStore() {
        // 以加密后的字符串作为用户名和密码的存储key
        saveCredential("selvirel_u");
        saveCredential("selvirel_p");
    }

    private SharedPreferences accountPrefs() {
        return SelviRelApplication.getInstance().getSharedPreferences("account", SelviRelApplication.getInstance().MODE_PRIVATE);
    }

    private SharedPreferences infoPrefs() {
        return SelviRelApplication.getInstance().getSharedPreferences("info_name", SelviRelApplication.getInstance().MODE_PRIVATE);
    }

    public static SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }

        return instance;
    }

    private String getUserKey() {
        return accountPrefs().getString("selvirel_u", null);
    }

    private String getPasswordKey() {
        return accountPrefs().getString("selvirel_p", null);
    }

    private SharedPreferences propertiesPrefs() {
        return SelviRelApplication.getInstance().getSharedPreferences("properties", SelviRelApplication.getInstance().MODE_PRIVATE);
    }

    /**
     * 清除infoPrefs和propertiesPrefs
     */
    public void clearInfo() {
        // Only info_name and properties are wiped; the account file, holding the privacy flag, the
        // login_one flag and the stored key names, is kept.
        SharedPreferences preferences = infoPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        SharedPreferences preferences2 = propertiesPrefs();
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.clear();
        editor2.commit();
    }

    /**
     * 是否接受协议
     */
    public boolean isPrivacyAccepted() {
        return accountPrefs().getBoolean("KEY_PRIVACY_POLICY", false);
    }

    public String toCookieString() {
        StringBuilder result = new StringBuilder();
        String attr_name, attr_value;

        // Each entry becomes name=value followed by a semicolon, in HashMap order, so {a=1, b=2}
        // gives a=1;b=2; or b=2;a=1;, and an empty map gives an empty string.
        Iterator<String> names = cookies.keySet().iterator();
        while (names.hasNext()) {
            attr_name = names.next();
            attr_value = cookies.get(attr_name);
            result.append(attr_name).append("=").append(attr_value).append(";");
        }

        return result.toString();
    }

    public String getCookie(String key) {
        return cookies.get(key);
    }

    public boolean isOrgUser() {
        return infoPrefs().getBoolean("key_org_u", false);
    }

    public String getUserName() {
        // Returns null when the key name was never stored or nothing is saved under it; otherwise
        // the hex value is decrypted with the same key that saveUserName used.
        String userKey = getUserKey();
        if (TextUtils.isEmpty(userKey)) {
            return null;
        }
        String encoded = infoPrefs().getString(userKey, null);
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }
        return Crypto.decrypt(encoded, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz012345678");
    }

    public String getPassword() {
        String passwordKey = getPasswordKey();
        if (TextUtils.isEmpty(passwordKey)) {
            return null;
        }
        String encoded = infoPrefs().getString(passwordKey, null);
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }
        return Crypto.decrypt(encoded, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz012345678");
    }

    /**
     * 读取login_one标记，默认为true
     */
    public boolean isLoginOnce() {
        return accountPrefs().getBoolean("login_one", true);
    }

    public void saveCredential(String credential) {
        SharedPreferences.Editor editor = accountPrefs().edit();
        // The name is both the preference key and the text that is encrypted, so the stored value
        // is a hex string that later serves as a key in info_name.
        editor.putString(credential, Crypto.encrypt(credential, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz012345678"));
        editor.commit();
    }

    public void storeCookies(Header[] headers) {
        String[] values;
        for (Header header : headers) {
            String cookie = header.getValue();
            if (TextUtils.isEmpty(cookie)) {
                continue;
            }
            // Only the first piece is the cookie; Path, Expires and the like are its attributes.
            values = cookie.split(";")[0].split("=", 2);
            // Splitting on = at most once keeps any = inside the value: sid=ab=c; Path=/ stores
            // sid as ab=c, and a piece with no = stores an empty value.
            String attr_name = values[0].trim();
            String attr_value = values.length > 1 ? values[1].trim() : "";
            cookies.put(attr_name, attr_value);
        }
    }

    public void storeCookieList(List<String> cookies) {
        String[] values;
        for (String cookie : cookies) {
            if (TextUtils.isEmpty(cookie)) {
                continue;
            }
            // Unlike storeCookies, every semicolon-separated piece is stored, so sid=1; Path=/
            // adds both sid and Path to the map; the parameter shadows the field, hence
            // this.cookies.
            for (String keyValue : cookie.split(";")) {
                values = keyValue.split("=", 2);
                String attr_name = values[0].trim();
                String attr_value = values.length > 1 ? values[1].trim() : "";
                this.cookies.put(attr_name, attr_value);
            }
        }
    }

    /**
     * 标记为机构账号
     */
    public void markOrgUser() {
        SharedPreferences.Editor editor = infoPrefs().edit();
        // The flag sits in info_name, so clearInfo and an empty value passed to saveUserName or
        // savePassword all remove it.
        editor.putBoolean("key_org_u", true);
        editor.commit();
    }

    /**
     * 保存用户名，为空时清除infoPrefs
     *
     * @param userName userName
     */
    public void saveUserName(String userName) {
        SharedPreferences.Editor editor = infoPrefs().edit();
        // An empty or null name clears the whole info_name file, which also drops the saved
        // password and the organisation flag, not just the name.
        if (TextUtils.isEmpty(userName)) {
            editor.clear();
            editor.commit();
            return;
        }
        String userKey = getUserKey();
        // If the key name is missing from account, nothing is saved and no error is reported.
        if (TextUtils.isEmpty(userKey)) {
            return;
        }
        editor.putString(userKey, Crypto.encrypt(userName, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz012345678"));
        editor.commit();
    }

    /**
     * 保存IP/QQ登录的显示名，作为用户名保存，之后的登录判断和头部显示都读取它
     */
    public void setDisplayName(String displayName) {
        // Follows saveUserName's rules, so an empty display name also clears info_name.
        saveUserName(displayName);
    }

    /**
     * 保存密码，为空时清除infoPrefs
     *
     * @param password password
     */
    public void savePassword(String password) {
        // Opens the same file that infoPrefs returns; an empty password likewise clears the saved
        // user name and organisation flag.
        SharedPreferences preferences = SelviRelApplication.getInstance().getSharedPreferences("info_name", SelviRelApplication.getInstance().MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(password)) {
            editor.clear();
            editor.commit();
            return;
        }
        String passwordKey = getPasswordKey();
        if (TextUtils.isEmpty(passwordKey)) {
            return;
        }
        editor.putString(passwordKey, Crypto.encrypt(password, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz012345678"));
        editor.commit();
    }

    /**
     * Set the privacy policy has been accepted
     *
     * @param privacyAccepted true has accepted
     */
    public void setPrivacyAccepted(boolean privacyAccepted) {
        SharedPreferences.Editor editor = accountPrefs().edit();
        editor.putBoolean("KEY_PRIVACY_POLICY", privacyAccepted);
        editor.commit();
    }

    /**
     * 保存login_one标记
     */
    public void setLoginOnce(boolean is) {
        SharedPreferences.Editor editor = accountPrefs().edit();
        editor.putBoolean("login_one", is);
        editor.commit();
    }

    /**
     * RC4 加密
     */
    private static class Crypto {
        /**
         * RC4加密或解密
         *
         * @param input 数据
         * @return 加密或解密过的数据
         */
        private static byte[] rc4Crypt(byte[] input, String x_key) {
            // A fresh permutation is built from the key on every call, so each call starts the
            // keystream over; because XOR with the same keystream undoes itself, this one routine
            // both encrypts and decrypts.
            byte[] s = rc4KeySchedule(x_key);
            int i = 0, j = 0, t = 0;
            byte[] output = new byte[input.length];

            for (int counter = 0; counter < input.length; counter++) {
                // Indices are masked with 0xff to stay in 0..255, and each table byte is read with
                // & 0xff because Java bytes are signed.
                i = (i + 1) & 0xff;
                j = ((s[i] & 0xff) + j) & 0xff;

                byte temp = s[i];
                s[i] = s[j];
                s[j] = temp;

                t = ((s[i] & 0xff) + (s[j] & 0xff)) & 0xff;

                // Output has the same length as input; each byte is XORed with the table entry at
                // t, taken after the swap.
                output[counter] = (byte) (input[counter] ^ s[t]);
            }

            return output;
        }

        private static byte combineNibbles(byte b0, byte b1) {
            // Each argument is one ASCII hex digit decoded through Byte.decode; the first is
            // shifted into the high nibble and XORed with the second, so '3' and 'f' give 0x3F,
            // while a non-hex character makes Byte.decode throw NumberFormatException.
            return ((byte) ((Byte.decode("0x" + new String(new byte[]{b0})) << 4)
                    ^ Byte.decode("0x" + new String(new byte[]{b1}))));
        }

        /**
         * 将16进制的数据转换成byte数组
         *
         * @param hexData 16进制数据
         * @return byte数组
         */
        private static byte[] hexToBytes(String hexData) {
            // Integer division drops a trailing odd character, so abc yields one byte, from ab.
            int nibbles = hexData.length() / 2; // 高位和低位各占4位
            byte[] newByte = new byte[nibbles];

            byte[] newByte0 = hexData.getBytes();

            for (int i = 0; i < nibbles; ++i) {
                newByte[i] = combineNibbles(newByte0[i * 2], newByte0[i * 2 + 1]);
            }

            return newByte;
        }

        /**
         * byte数组转字符串
         *
         * @param bytes byte数组
         * @return 对应的字母字符串
         */
        private static String bytesToString(byte[] bytes) {
            StringBuffer heystack = new StringBuffer(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                // Casting a negative byte sign-extends it, so -1 becomes char 0xFFFF; bytesToHex
                // keeps only the low 8 bits, so it still prints ff.
                heystack.append((char) bytes[i]);
            }
            return heystack.toString();
        }

        /**
         * 解密
         *
         * @param hexData 待解密的数据
         * @param key     数据key
         * @return 解密过的数据
         */
        private static String decrypt(String hexData, String key) {
            if ((hexData == null) || (key == null)) {
                return null;
            }

            // The hex text becomes cipher bytes again, runs through the same RC4 routine and is
            // decoded with the platform default charset, matching data.getBytes in encryptToBytes.
            return new String(rc4Crypt(hexToBytes(hexData), key));
        }

        /**
         * 加密并转成16进制的字符串
         *
         * @param data 待加密的数据
         * @param key  数据key
         * @return 加密并转成16进制的字符串
         */
        private static String encrypt(String data, String key) {
            if ((data == null) || (key == null)) {
                return null;
            }

            // Cipher bytes pass through a char string only so that bytesToHex can print two hex
            // digits per byte; the result is twice as long as the encoded input.
            return bytesToHex(bytesToString(encryptToBytes(data, key)));
        }

        /**
         * 加密
         *
         * @param data 待加密的数据
         * @param key  加密的key
         * @return 加过密的数据
         */
        private static byte[] encryptToBytes(String data, String key) {
            if ((data == null) || (key == null)) {
                return null;
            }

            return rc4Crypt(data.getBytes(), key);
        }

        /**
         * RC4密钥调度，生成一个字节对应的置换表
         *
         * @param x_key 加密的key
         * @return 置换表，key为空时返回null
         */
        private static byte[] rc4KeySchedule(String x_key) {
            final int SIZE = 256;
            byte[] key = x_key.getBytes();
            byte[] s = new byte[SIZE];
            int i, j = 0, k = 0;

            for (i = 0; i < SIZE; i++) {
                s[i] = (byte) i;
            }

            if ((key == null) || (key.length == 0)) {
                return null;
            }

            for (i = 0; i < SIZE; i++) {
                // k adds the current key byte and table entry to itself modulo 256, while j cycles
                // through the key bytes and wraps with %=, so a short key repeats.
                k = (((key[j] & 0xff) + (s[i] & 0xff)) + k) & 0xff;

                byte temp = s[i];
                s[i] = s[k];
                s[k] = temp;

                j++;
                j %= key.length;
            }

            return s;
        }

        /**
         * 字符串转十六进制字符串
         *
         * @param args 字符串，每个字符取低8位
         * @return 十六进制字符串
         */
        private static String bytesToHex(String args) {
            String str = "", st;
            int s, c;

            for (int i = 0; i < args.length(); i++) {
                c = args.charAt(i);
                s = 0xff;
                s &= c;
                // toHexString gives lowercase digits without padding, so a value below 16 such as
                // 10 gets a leading zero and becomes 0a.
                st = Integer.toHexString(s);
                if (st.length() == 1) {
                    st = "0" + st;
                }
                str += st;
            }

            return str;
        }
    }

}
