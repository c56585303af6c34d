/*
 * Shadow classes with no methods, which replace Robolectric's built-in shadows for TabHost,
 * TabSpec, TabActivity and ActivityGroup so the real framework code runs. The
 * SdkSandboxActivityAuthority shadow answers false for every Intent, so each tab's Intent is
 * started as an ordinary activity.
 */
package com.beltanex;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of the tab classes never start an Intent tab's activity: these empty
 * ones let the framework's code run, so MainActivity's tabs start their activities.
 */
public class TabShadows {

    @Implements(TabHost.class)
    public static class ShadowTabHost extends ShadowViewGroup { }

    @Implements(TabHost.TabSpec.class)
    public static class ShadowTabSpec { }

    @Implements(TabActivity.class)
    public static class ShadowTabActivity extends ShadowActivity { }

    @Implements(ActivityGroup.class)
    public static class ShadowActivityGroup extends ShadowActivity { }

    /**
     * isInAndroidSdk is false because the class is not in the public SDK, so it is named by
     * string.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class ShadowSdkSandboxActivityAuthority {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
