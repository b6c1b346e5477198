/*
 * Stand-in for com.hlmt.android.bt.BTInfo of the hlmt blood-pressure-meter library (the Pulse's
 * "BT-BPM V125"), written from PulseDeviceManager's calls: the name and address of a meter found by a
 * scan, Parcelable so it can ride in a Bundle.
 */
package com.hlmt.android.bt;

import android.os.Parcel;
import android.os.Parcelable;

public class BTInfo implements Parcelable {
    private final String name;
    private final String address;

    public BTInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getDeviceName() {
        return name;
    }

    public String getDeviceAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
    }

    public static final Creator<BTInfo> CREATOR = new Creator<BTInfo>() {
        @Override
        public BTInfo createFromParcel(Parcel in) {
            return new BTInfo(in.readString(), in.readString());
        }

        @Override
        public BTInfo[] newArray(int size) {
            return new BTInfo[size];
        }
    };
}
