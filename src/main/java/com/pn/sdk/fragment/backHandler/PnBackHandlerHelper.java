/*
 * Routes a back press to the topmost visible Fragment of an activity's or a fragment's manager,
 * and lets that fragment consume the press if it implements IFragmentBackHandler. Only one
 * FragmentManager is searched, and the child's answer is returned as is, without descending into
 * the child's own children.
 */
package com.pn.sdk.fragment.backHandler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.utils.PnLog;

import java.util.List;

/**
 * 返回键分发：交给最上层可见的子 Fragment 处理（只向下一层询问，不会回到调用者）
 */
public class PnBackHandlerHelper {
    private static final String TAG = "PnSDK PnBackHandlerHelper";

    public static boolean handleBackPress(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }
        return handleBackPress(activity.getSupportFragmentManager());
    }

    public static boolean handleBackPress(Fragment fragment) {
        if (fragment == null || !fragment.isAdded()) {
            return false;
        }
        return handleBackPress(fragment.getChildFragmentManager());
    }

    private static boolean handleBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        // 同一容器内叠加的页面，只问最上层可见的那个
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment child = fragments.get(i);
            // The last visible entry decides. If it is not a handler, the press counts as
            // unhandled even when a lower fragment implements the interface. Hidden or null
            // entries are skipped.
            if (child != null && child.isVisible()) {
                if (child instanceof IFragmentBackHandler) {
                    boolean handled = ((IFragmentBackHandler) child).onBackPressed();
                    PnLog.d(TAG, "handleBackPress: " + child + " handled: " + handled);
                    return handled;
                }
                return false;
            }
        }
        return false;
    }
}
