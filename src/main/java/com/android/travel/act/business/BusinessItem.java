/*
 * Holds a business's profile fields and its list of BusinessActionItem updates, and can be passed
 * between components as a Parcelable. writeToParcel writes the seven string fields as one array,
 * then the action count, then each action's content and time. CREATOR reads them back in that same
 * order, so the two methods must change together.
 */
package com.android.travel.act.business;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 商家实体类
 */
public class BusinessItem implements Parcelable {
	String businessId;
	String businessName;
	String businessContact;
	String businessPhone;
	String businessLogo;
	String businessIntro;
	String follow;
	/**
	 * Starts empty, so a new item parcels with a count of 0 and createFromParcel can add to it
	 * directly.
	 */
	ArrayList<BusinessActionItem> actions = new ArrayList<BusinessActionItem>();

	public String getBusinessId() {
		return businessId;
	}
	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}
	public String getBusinessName() {
		return businessName;
	}
	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}
	public String getBusinessContact() {
		return businessContact;
	}
	public void setBusinessContact(String businessContact) {
		this.businessContact = businessContact;
	}
	public String getBusinessPhone() {
		return businessPhone;
	}
	public void setBusinessPhone(String businessPhone) {
		this.businessPhone = businessPhone;
	}
	public String getBusinessLogo() {
		return businessLogo;
	}
	public void setBusinessLogo(String businessLogo) {
		this.businessLogo = businessLogo;
	}
	public String getBusinessIntro() {
		return businessIntro;
	}
	public void setBusinessIntro(String businessIntro) {
		this.businessIntro = businessIntro;
	}
	public String getFollow() {
		return follow;
	}
	public void setFollow(String follow) {
		this.follow = follow;
	}
	public ArrayList<BusinessActionItem> getActions() {
		return actions;
	}
	public void setActions(ArrayList<BusinessActionItem> actions) {
		this.actions = actions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The array order is the contract with createFromParcel: id, name, contact, phone, logo,
		// intro, follow.
		dest.writeStringArray(new String[] { businessId, businessName, businessContact,
				businessPhone, businessLogo, businessIntro, follow });
		// The count comes first so the reader knows how many content and time pairs follow. For
		// example, two actions write 2 and then four strings.
		dest.writeInt(actions.size());
		for (BusinessActionItem action : actions) {
			dest.writeString(action.getContent());
			dest.writeString(action.getTime());
		}
	}

	public static final Parcelable.Creator<BusinessItem> CREATOR = new Parcelable.Creator<BusinessItem>() {
		public BusinessItem createFromParcel(Parcel in) {
			BusinessItem item = new BusinessItem();
			String[] s = in.createStringArray();
			// Indexes 0 to 6 must match the order used in writeToParcel.
			item.businessId = s[0];
			item.businessName = s[1];
			item.businessContact = s[2];
			item.businessPhone = s[3];
			item.businessLogo = s[4];
			item.businessIntro = s[5];
			item.follow = s[6];
			// Counts down from the written size. A count of 0 adds no actions, leaving the list
			// empty.
			for (int i = in.readInt(); i > 0; i--) {
				BusinessActionItem action = new BusinessActionItem();
				action.setContent(in.readString());
				action.setTime(in.readString());
				item.actions.add(action);
			}
			return item;
		}

		public BusinessItem[] newArray(int size) {
			return new BusinessItem[size];
		}
	};
}
