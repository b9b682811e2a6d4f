package com.tordebex.blelight.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * XML 存储类。 相当于单例模式
 */
@SuppressLint("CommitPrefEdits")
public final class XML {

    /**
     * Shared by every caller; each setupContext call replaces it.
     */
    private static SharedPreferences pref;

    /**
     * 设置上下文，一般在打开APP时就设置。
     *
     * @param context 用户的上下文对象
     * @param xmlName 需要打开的xml名字
     */
    public static void setupContext(Context context, String xmlName) {
        pref = context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
    }

    /**
     * 获得 {@link SharedPreferences.Editor} 对象。<br>
     * <p>
     * <b>注意：<br>
     * 获取此对象以前必须初始化 {@code XML.setupContext(Context, String)}方法</b>
     *
     * @return {@link SharedPreferences.Editor} 对象
     */
    public static SharedPreferences.Editor edit() {
        if (pref == null) {
            // Throws Error rather than an exception, so catch (Exception) does not catch it.
            throw new Error("没有设置上下文");
        } else {
            // Returns an uncommitted editor; the caller must call commit() or apply() to save
            // changes.
            return pref.edit();
        }
    }

    /**
     * 获得唯一的 {@link SharedPreferences} 对象，此对象是静态对象。<br>
     * <p>
     * <b>注意：<br>
     * 获取此对象以前必须初始化 {@code XML.setupContext(Context, String)}方法</b>
     *
     * @return 唯一的 {@link SharedPreferences} 对象
     */
    public static SharedPreferences pref() {
        if (pref == null) {
            throw new Error("没有设置上下文");
        } else {
            return pref;
        }
    }

}
