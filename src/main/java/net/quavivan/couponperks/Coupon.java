/*
 * Holds one coupon's fields. It moves between Android components by writing the whole object into
 * a Parcel as a Serializable, which CREATOR reads back as a new Coupon.
 */
package net.quavivan.couponperks;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class Coupon implements Serializable, Parcelable
{
	private static final long serialVersionUID = 1L;

	public int ID;
	public String shortDescription;
	public String requirementDescription;
	public String imageURL;
	public Date expirationDate;
	public boolean selected;

	public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>()
	{
		@Override
		public Coupon createFromParcel(Parcel in)
		{
			return (Coupon)in.readSerializable();
		}

		@Override
		public Coupon[] newArray(int size)
		{
			return new Coupon[size];
		}
	};

	public boolean isActive(Date now)
	{
		// A null date never expires. A coupon expiring at exactly now still counts as active,
		// because only a strictly earlier date fails.
		return expirationDate == null || !expirationDate.before(now);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeSerializable(this);
	}
}
