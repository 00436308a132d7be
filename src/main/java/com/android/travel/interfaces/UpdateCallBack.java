/*
 * Callback that receives the raw reply from an update check.
 */
package com.android.travel.interfaces;

public interface UpdateCallBack {
	public void updateSuccess(String res);
}
