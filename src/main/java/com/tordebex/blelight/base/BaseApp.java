/*
 * Keeps a static reference to the running application, set in onCreate; getBaseApp returns null
 * before then.
 */
package com.tordebex.blelight.base;

import android.app.Application;

/**
 * 建立Application基本类，规范化初始数据和操作
 */

public abstract class BaseApp extends Application {

    private static BaseApp mApp;

    @Override
    public void onCreate() {
        mApp = this;
        super.onCreate();
    }

    static BaseApp getBaseApp() {
        return mApp;
    }

}
