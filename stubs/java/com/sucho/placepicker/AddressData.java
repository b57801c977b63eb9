/*
 * Stand-in for the place picker library com.sucho.placepicker (not served): the place picked,
 * its latitude and longitude and its addresses, returned under the extra "ADDRESS_INTENT".
 */
package com.sucho.placepicker;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AddressData implements Parcelable {

    private final double mLatitude;
    private final double mLongitude;
    private final List<Address> mAddressList;

    public AddressData(double latitude, double longitude, List<Address> addressList) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAddressList = addressList;
    }

    private AddressData(Parcel in) {
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAddressList = new ArrayList<Address>();
        in.readTypedList(mAddressList, Address.CREATOR);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public List<Address> getAddressList() {
        return mAddressList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeTypedList(mAddressList);
    }

    public static final Creator<AddressData> CREATOR = new Creator<AddressData>() {
        @Override
        public AddressData createFromParcel(Parcel in) {
            return new AddressData(in);
        }

        @Override
        public AddressData[] newArray(int size) {
            return new AddressData[size];
        }
    };
}
