// Stand-in for the Tencent QQ SDK's IUiListener: the real sign-in service is not reachable here.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);
    void onError(UiError e);
    void onCancel();
}
