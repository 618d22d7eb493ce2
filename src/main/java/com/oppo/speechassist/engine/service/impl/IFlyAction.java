/*
 * Carries three strings, operation, tip and channel, as an Action that can be passed through a
 * Parcel. createFromParcel reads them in the same order that writeToParcel writes them.
 */
package com.oppo.speechassist.engine.service.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.oppo.speechassist.engine.info.Action;

public class IFlyAction implements Action {
    public static final Parcelable.Creator<IFlyAction> CREATOR = new Parcelable.Creator<IFlyAction>() {
        public IFlyAction createFromParcel(Parcel source) {
            IFlyAction action = new IFlyAction();
            // The read order must match writeToParcel exactly, because the Parcel holds the
            // strings in sequence with no field names.
            String operation = source.readString();
            String tip = source.readString();
            String channel = source.readString();
            action.setOperation(operation);
            action.setTip(tip);
            action.setChannel(channel);
            return action;
        }

        public IFlyAction[] newArray(int size) {
            return new IFlyAction[size];
        }
    };
    private String channel;
    private String operation;
    private String tip;

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * This index mapping differs from the parcel order: 1 is operation, 2 is channel and 3 is tip;
     * any other value returns null.
     */
    public String get(int type) {
        switch (type) {
            case 1:
                return this.operation;
            case 2:
                return this.channel;
            case 3:
                return this.tip;
            default:
                return null;
        }
    }

    public int describeContents() {
        // 0 means no file descriptors are flattened into the parcel.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.operation);
        dest.writeString(this.tip);
        dest.writeString(this.channel);
    }
}
