package com.cyvevo.books.dataholder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Error slot of a data service call, filled by the service (inout). err: 0 ok, 1 database busy, 2
 * no database open for the caller, 3 already open, 4 negative count, 5 native error (native_err
 * holds its code), 6 socket server already running.
 */
public class RpcErrorState implements Parcelable {

    public int err;
    public int native_err;

    public static final Parcelable.Creator<RpcErrorState> CREATOR = new Parcelable.Creator<RpcErrorState>() {
        public RpcErrorState createFromParcel(Parcel in) {
            RpcErrorState s = new RpcErrorState();
            s.readFromParcel(in);
            return s;
        }

        public RpcErrorState[] newArray(int size) {
            return new RpcErrorState[size];
        }
    };

    public void readFromParcel(Parcel in) {
        err = in.readInt();
        native_err = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(err);
        dest.writeInt(native_err);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
