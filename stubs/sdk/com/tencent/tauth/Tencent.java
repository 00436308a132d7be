// Stand-in for the Tencent QQ SDK's Tencent class: the real sign-in service is not reachable here.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private String openId, accessToken;

    public static Tencent createInstance(String appId, Context context) { return new Tencent(); }

    /** Signs in at once: the listener gets a fresh openid and access_token. */
    public int login(Activity activity, String scope, IUiListener listener) {
        // Unlike the real SDK, no sign-in screen opens; the listener answers at once.
        openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        accessToken = UUID.randomUUID().toString().replace("-", "");
        JSONObject o = new JSONObject();
        try {
            o.put("ret", 0).put("openid", openId).put("access_token", accessToken).put("expires_in", 7776000);
        } catch (JSONException e) { throw new RuntimeException(e); }
        if (listener != null) listener.onComplete(o);
        return 0;
    }

    /** Answers on a new thread, as the real async call does. */
    public void requestAsync(final String graphPath, Bundle params, String httpMethod,
                             final IRequestListener listener, final Object state) {
        if (listener == null) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject o = new JSONObject().put("ret", 0).put("msg", "");
                    if ("user/get_simple_userinfo".equals(graphPath)) {
                        String id = openId != null ? openId : UUID.randomUUID().toString().toUpperCase();
                        o.put("nickname", "QQ用户" + id.substring(0, 6));
                    }
                    listener.onComplete(o, state);
                } catch (Exception e) {
                    listener.onUnknowException(e, state);
                }
            }
        }, "Tencent-requestAsync").start();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
