/*
 * Boots the application the way the launcher would and prints what it shows. It resolves the
 * package's launch intent and builds and sets up that activity under Robolectric. It then runs
 * queued main-looper work and reads the page fragment in the frame container. Finally it prints
 * the application and activity classes, the page's last loaded URL and page data, and whether the
 * button bar and its back and close buttons are shown.
 */
package com.pn.sdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.pn.sdk.fragment.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host as Android's launcher would and prints what it shows:
 * mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The launcher entry is looked up from the manifest, so the test follows whichever
        // activity the manifest declares as the entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Fragment commits run on the main looper, so the container would still be empty if the
        // looper were not idled here.
        ShadowLooper.idleMainLooper();
        BaseFragment page = (BaseFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.frameLayout);
        System.out.println("application: " + app.getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName());
        System.out.println("page:        " + shadowOf(page.getPnWebview()).getLastLoadedUrl());
        System.out.println("page data:   " + page.getPnWebview().getPageData());
        System.out.println("button bar:  " + (activity.findViewById(R.id.btnLayout).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        for (int id : new int[]{R.id.backBtn, R.id.closeBtn}) {
            Button b = activity.findViewById(id);
            System.out.println("button " + b.getText() + ": " + (b.isShown() ? "shown" : "hidden"));
        }
    }
}
