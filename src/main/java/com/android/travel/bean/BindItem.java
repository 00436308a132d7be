/*
 * Serializable holder for the Sina and QQ binding values, a token, account and sync string for
 * each, matching the six text columns of weiboTable that BuyiDB reads and writes.
 */
package com.android.travel.bean;

import java.io.Serializable;

public class BindItem implements Serializable{
	/**
	 * A fixed serial id keeps previously serialized instances readable as long as the field set
	 * stays compatible.
	 */
	private static final long serialVersionUID = -300883977454842439L;
	String sinaToken;
	String sinaAccount;
	String sinaSync;
	String qqToken;
	String qqAccount;
	String qqSync;
	public String getSinaToken() {
		return sinaToken;
	}
	public void setSinaToken(String sinaToken) {
		this.sinaToken = sinaToken;
	}
	public String getSinaAccount() {
		return sinaAccount;
	}
	public void setSinaAccount(String sinaAccount) {
		this.sinaAccount = sinaAccount;
	}
	public String getSinaSync() {
		return sinaSync;
	}
	public void setSinaSync(String sinaSync) {
		this.sinaSync = sinaSync;
	}
	public String getQqToken() {
		return qqToken;
	}
	public void setQqToken(String qqToken) {
		this.qqToken = qqToken;
	}
	public String getQqAccount() {
		return qqAccount;
	}
	public void setQqAccount(String qqAccount) {
		this.qqAccount = qqAccount;
	}
	public String getQqSync() {
		return qqSync;
	}
	public void setQqSync(String qqSync) {
		this.qqSync = qqSync;
	}
	
}
