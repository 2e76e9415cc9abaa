/*
 * Web permission page that asks the system for the permissions listed in its arguments once its
 * view exists. It registers itself with Api before the request so the later result can be routed
 * back to this page. It does nothing when the list is missing or empty.
 */
package com.pn.sdk.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.utils.PnLog;

import java.util.Arrays;

/**
 * 权限页：请求 Bundle 中的 permissions，结果由 PnMainActivity.onRequestPermissionsResult(50001) 处理
 */
public class PnPermissionFragment extends BaseFragment {
    private static final String TAG = "PnSDK PnPermissionFragment";

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String[] permissions = getArguments() == null ? null : getArguments().getStringArray("permissions");
        if (permissions == null || permissions.length == 0) {
            PnLog.e(TAG, "permissions is empty, return!");
            return;
        }
        PnLog.d(TAG, "requestPermissions: " + Arrays.toString(permissions));
        // Registration must come before requestPermissions, because the result callback can only
        // arrive after the request.
        Api.getInstance().setPermissionPage(this);
        ActivityCompat.requestPermissions(getActivity(), permissions, PnMainActivity.PERMISSION_REQUEST_CODE);
    }
}
