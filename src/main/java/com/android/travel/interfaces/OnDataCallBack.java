/*
 * Callback for a data request: each outcome reports the request id.
 */
package com.android.travel.interfaces;

public interface OnDataCallBack {

	void onCallbackSuccessed(int requestId, String jsonData);

	void onCallbackFailed(int requestId);

}
