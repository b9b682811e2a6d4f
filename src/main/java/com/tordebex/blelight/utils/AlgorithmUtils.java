package com.tordebex.blelight.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加密算法工具类, 目前有MD5加密算法。
 */
public class AlgorithmUtils {

    /**
     * 对 <code>String</code> 类型数据进行MD5加密，返回 <code>String</code> 类型的十六进制密文。
     *
     * @param text 需要加密的 <code>String</code> 类型数据
     * @return 若参数为 null 或加密失败则返回 null，否则返回密文
     */
    public static String stringToMd5_32(String text) {
        // Null input skips hashing and falls through to return null.
        if (text != null) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset, so the digest of non-ASCII text
                // depends on that charset.
                md5.update(text.getBytes());
                return String.format("%032x", new BigInteger(1, md5.digest()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 对 <code>String</code> 类型数据加密，返回 <code>String</code> 类型的短密文
     * （长度为16位）
     *
     * @param text 需要加密的 <code>String</code> 类型数据
     * @return 若加密失败则返回 null，否则返回密文
     */
    public static String stringToMd5_16(String text) {
        String md5 = stringToMd5_32(text);
        // Keeps hex characters 8 to 23 of the 32-character form, the middle 16.
        return md5 != null ? md5.substring(8, 24) : null;
    }

}
