package com.selvirel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 获取文件的md5值
 */
public class Md5Util {

    /**
     * One digest is shared by every call; the calls are synchronized, and digest() resets it, so each call starts from an empty
     * state.
     */
    private static MessageDigest md5Digest = null;

    static {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.err.println(Md5Util.class.getName() + 
                    "初始化失败，MessageDigest不支持MD5Util。");
            e.printStackTrace();
        }
    }

    private static void appendHexByte(byte b, StringBuffer buf) {
        // Masking before the shift avoids sign extension. For example, byte 0xAB is -85, and (-85
        // & 0xf0) >> 4 = 10 gives "a", then -85 & 0x0f = 11 gives "b".
        buf.append(HEX_DIGITS[(b & 0xf0) >> 4]);
        buf.append(HEX_DIGITS[b & 0x0f]);
    }


    private static String bytesToHex(byte[] bytes) {
        return bytesRangeToHex(bytes, 0, bytes.length);
    }

    /*
     * 仅将bytes从start到start+length的数据进行Hex转换 
     */
    private static String bytesRangeToHex(byte[] bytes, int start, int length) {
        StringBuffer buf = new StringBuffer(length * 2);
        for (int l = start, r = start + length; l < r; l++)
            appendHexByte(bytes[l], buf);

        return buf.toString();
    }

    /**
     * 取得文件的MD5
     * 
     * @param inputFile
     *            文件全路径名
     * @return MD5 String
     */
    public static synchronized String getFileMd5(String inputFile) {

        // Returns 32 lowercase hex characters, or null when MD5 is unavailable or the file does
        // not exist or cannot be read.
        if (md5Digest == null) {
            System.err.println(Md5Util.class.getName() + "getFileMD5String() messagedigest = null");
            return null;
        }

        InputStream fis = null;

        try {
            File file = new File(inputFile);

            if (!file.exists()) {
                System.err.println(Md5Util.class.getName() + "file not exists");
                return null;
            }

            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];

            int numRead = 0;

            while ((numRead = fis.read(buffer)) > 0) {
                md5Digest.update(buffer, 0, numRead);
            }
        } catch (Exception e) {
            System.err.println(Md5Util.class.getName() + e.toString());
            md5Digest.reset(); // what was read so far must not reach the next hash
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    System.err.println(Md5Util.class.getName() + ex.toString());
                }
            }
        }

        return bytesToHex(md5Digest.digest()); // to HexString
    }

    private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', 
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 获取字符串内容的MD5
     * 
     * @param msg
     *            msg string
     * @return MD5 String
     */
    public static synchronized String getStringMd5(String msg) {
        if (md5Digest == null) {
            return null;
        }

        // Uses the platform default charset, so the same text can hash differently where the
        // default differs. Unlike getFileMd5, the result is uppercase.
        md5Digest.update(msg.getBytes());

        byte digest[] = md5Digest.digest(); // got result

        StringBuilder buffer = new StringBuilder(digest.length * 2);

        for (int i = 0; i < digest.length; i++) {
            buffer.append(HEX_DIGITS[(digest[i] & 0xf0) >>> 4]);
            buffer.append(HEX_DIGITS[(digest[i] & 0x0f)]);
        }

        return (buffer.toString()).toUpperCase(); // HexMd5
    }
}
