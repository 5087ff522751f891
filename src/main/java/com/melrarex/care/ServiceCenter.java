/*
 * Holds one service center and carries it between activities as a Parcelable. Only id, name,
 * address and phone cross a parcel, packed as a four-element string array, so the other fields
 * arrive null.
 */
package com.melrarex.care;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceCenter implements Parcelable {
	  public String id;
	  public String name;
	  public String address;
	  public String city;
	  public String state;
	  public String code;
	  public String country;
	  public String phone;
	  public String latitude;
	  public String longitude;
	  
	  public ServiceCenter(){
		  
	  }
	  public ServiceCenter(String name,String address,String phone){
		  this.name = name;
		  this.address = address;
		  this.phone = phone;
	  }
	  
	  //deserialize
	  public ServiceCenter(Parcel p) {
			// The array must have exactly the length written, and the slot order must match
			// writeToParcel.
			String[] str = new String[4];
			p.readStringArray(str);
			this.id = str[0];
			this.name = str[1];
			this.address = str[2];
			this.phone = str[3];
		}

	  public static final Parcelable.Creator<ServiceCenter> CREATOR = new Parcelable.Creator<ServiceCenter>() {

			@Override
			public ServiceCenter createFromParcel(Parcel source) {
				return new ServiceCenter(source);
			}

			@Override
			public ServiceCenter[] newArray(int size) {
				return new ServiceCenter[size];
			}
		};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// serialize
		String[] str = new String[4];
		str[0] = this.id;
		str[1] = this.name;
		str[2] = this.address;
		str[3] = this.phone;
		dest.writeStringArray(str);
	}	  
}
