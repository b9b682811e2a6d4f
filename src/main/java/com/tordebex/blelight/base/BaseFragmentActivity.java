/*
 * Activity base that keeps several fragments in one container and switches between them by tag.
 * onCreate sets the layout, calls initView, obtains the fragment manager and only then calls
 * initFragments, so subclasses can use mFragmentManager there and must return the starting tag.
 * changeFragment creates a missing target fragment on demand through makeFragmentByTag before
 * hiding one fragment and showing the other.
 */
package com.tordebex.blelight.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tordebex.blelight.fragments.FragmentListener;

/**
 * 设置基本的FragmentActivity
 */

public abstract class BaseFragmentActivity extends BaseActivity implements FragmentListener {

    protected String mCurrentFragmentTag;
    protected FragmentManager mFragmentManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        initView();
        mFragmentManager = getSupportFragmentManager();
        mCurrentFragmentTag = initFragments();
    }

    protected abstract int getContentViewId();

    protected abstract int getFragmentContainerViewId();

    /**
     * 初始化 Fragment，返回当前 Fragment 的 tag
     */
    protected abstract String initFragments();

    /**
     * 根据tag提供，创建对应的Fragment
     *
     * @param tag 该tag用作寻找并创建Fragment
     */
    protected abstract Fragment makeFragmentByTag(String tag);

    protected void changeFragment(String hide, String show) {
        // Equal tags do nothing; hide must not be null because equals is called on it.
        if (!hide.equals(show)) {
            mCurrentFragmentTag = show;
            Fragment fh = mFragmentManager.findFragmentByTag(hide);
            Fragment fs = mFragmentManager.findFragmentByTag(show);
            // If the fragment to hide is not found, nothing is shown or created.
            if (fh == null) {
                return;
            }
            if (fs == null) {
                fs = makeFragmentByTag(show);
                // A newly made fragment is added in its own committed transaction before the hide
                // and show transaction.
                mFragmentManager.beginTransaction().add(getFragmentContainerViewId(), fs, show).commit();
            }
            changeFragment(fh, fs);
        }
    }

    /**
     * Hides fh and shows fs in one transaction; both stay attached, so their state is kept.
     */
    protected void changeFragment(Fragment fh, Fragment fs) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.hide(fh);
        fragmentTransaction.show(fs);
        fragmentTransaction.commit();
    }

}
