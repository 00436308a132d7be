// Stand-in for the Umeng analytics SDK's MobclickAgent: no analytics service here, so it records nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    private MobclickAgent() {}
    /**
     * Records nothing, unlike the real agent.
     */
    public static void onError(Context context) {}
    public static void onResume(Context context) {}
    public static void onPause(Context context) {}
}
