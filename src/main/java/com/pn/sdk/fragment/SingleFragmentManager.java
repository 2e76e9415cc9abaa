/*
 * Stacks BaseFragment pages inside one FrameLayout through a FragmentManager. show adds a page on
 * top, replaceFramment clears the back stack and installs one page, and the remove methods drop a
 * page by instance or by class name. Each page is tagged with its class name. When it is on the
 * back stack, its entry is named by backStackName, which removeFragment matches so it can pop
 * instead of remove. Every transaction commits with state loss allowed and is executed at once, so
 * counts and lookups see the change immediately.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pn.sdk.utils.PnLog;

import java.util.List;

/**
 * 管理 frameLayout 中叠加的页面（BaseFragment）。
 * 页面数以 FragmentManager 为准，所以每次新建的 manager 得到的结果一致。
 */
public class SingleFragmentManager {
    private static final String TAG = "PnSDK SingleFragmentManager";

    private FrameLayout frameLayout;
    private FragmentManager fragmentManager;

    public SingleFragmentManager(FrameLayout frameLayout, FragmentManager fragmentManager) {
        this.frameLayout = frameLayout;
        this.fragmentManager = fragmentManager;
    }

    /**
     * 在当前页面之上打开新页面
     *
     * @param overlay true：浮层（如 wait、permission），不进回退栈；false：进回退栈
     */
    public void show(Class<? extends BaseFragment> clazz, Bundle bundle, boolean overlay) {
        PnLog.v(TAG, "show: " + clazz.getName() + " overlay: " + overlay);
        // newFragment returns null when reflection fails, and then nothing is shown.
        BaseFragment fragment = newFragment(clazz, bundle);
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(frameLayout.getId(), fragment, clazz.getName());
        // Overlays get no back stack entry, so popping the back stack never removes them; they
        // leave only through removeFragment or removeFragmentByName.
        if (!overlay) {
            transaction.addToBackStack(backStackName(fragment));
        }
        transaction.commitAllowingStateLoss();
        // Running pending transactions synchronously makes getFragmentNum and getFragments include
        // the new page as soon as show returns.
        fragmentManager.executePendingTransactions();
    }

    /**
     * 用新页面替换当前所有页面
     */
    public void replaceFramment(Class<? extends BaseFragment> clazz, Bundle bundle) {
        PnLog.v(TAG, "replaceFramment: " + clazz.getName());
        BaseFragment fragment = newFragment(clazz, bundle);
        if (fragment == null) {
            return;
        }
        // 清掉旧页面的回退记录
        if (!fragmentManager.isStateSaved() && fragmentManager.getBackStackEntryCount() > 0) {
            // The pop is skipped once state is saved, because popBackStackImmediate throws
            // IllegalStateException then; the replace still proceeds through
            // commitAllowingStateLoss.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(frameLayout.getId(), fragment, clazz.getName());
        transaction.addToBackStack(backStackName(fragment));
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public void removeFragment(BaseFragment fragment) {
        if (fragment == null || !fragmentManager.getFragments().contains(fragment)) {
            PnLog.e(TAG, "removeFragment: fragment not added, return! " + fragment);
            return;
        }
        PnLog.v(TAG, "removeFragment: " + fragment);
        // 最上层的回退记录就是它：出栈，避免留下空记录
        int count = fragmentManager.getBackStackEntryCount();
        // Example: show(A, false) pushes entry "A@1f2e", and removing that A finds the same name
        // on top and pops it. If page B was shown afterwards without overlay, the top entry is
        // B's, so A is removed with a plain transaction and its entry stays in the stack.
        if (count > 0 && !fragmentManager.isStateSaved()
                && TextUtils.equals(fragmentManager.getBackStackEntryAt(count - 1).getName(), backStackName(fragment))) {
            fragmentManager.popBackStackImmediate();
            return;
        }
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public void removeFragmentByName(String className) {
        PnLog.v(TAG, "removeFragmentByName: " + className);
        List<Fragment> fragments = fragmentManager.getFragments();
        // Walks from newest to oldest and removes every page whose class is exactly className;
        // subclasses do not match.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment && TextUtils.equals(fragment.getClass().getName(), className)) {
                removeFragment((BaseFragment) fragment);
            }
        }
    }

    public int getFragmentNum() {
        int num = 0;
        // Counts only BaseFragment instances, so any other fragments in the same manager are
        // ignored.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof BaseFragment) {
                num++;
            }
        }
        return num;
    }

    public void finishActivity() {
        Context context = frameLayout.getContext();
        // Unwraps ContextWrapper layers until an Activity is reached, because the view's context
        // may wrap the activity.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            PnLog.v(TAG, "finishActivity: " + context);
            ((Activity) context).finish();
        } else {
            PnLog.e(TAG, "finishActivity: activity not found!");
        }
    }

    private BaseFragment newFragment(Class<? extends BaseFragment> clazz, Bundle bundle) {
        BaseFragment fragment;
        try {
            // The class needs a public no-argument constructor; any failure is logged and reported
            // as null.
            fragment = clazz.newInstance();
        } catch (Exception e) {
            PnLog.e(TAG, "newFragment failed: " + clazz.getName());
            e.printStackTrace();
            return null;
        }
        fragment.setArguments(bundle);
        // JsApi 在 onCreateView 中读取，必须在添加前设置
        fragment.setSingleFragmentManager(this);
        return fragment;
    }

    // 每个页面独有的回退记录名
    private static String backStackName(Fragment fragment) {
        // The identity hash gives two instances of the same class different names, e.g.
        // "com.pn.sdk.fragment.PnWaitFragment@1b6d3586".
        return fragment.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(fragment));
    }
}
