/*
 * Holds one rtk_info row (an id, three text fields and a long time) and can travel through a
 * Parcel. writeToParcel and the Parcel constructor must keep the same order: long, three strings,
 * long.
 */
package cn.rensator.rtklib.db;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "rtk_info")
public class RtkInfo implements Parcelable {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "rtk_id")
    public long rtkId;

    @ColumnInfo(name = "rtk_type")
    public String rtkType;

    @ColumnInfo(name = "auto_type")
    public String autoType;

    @ColumnInfo(name = "config_info")
    public String configInfo;

    @ColumnInfo(name = "create_time")
    public long createTime;


    /**
     * The DAO reads use this no-argument constructor and then set the public fields; rtkId stays 0
     * until set, which lets the insert assign a key.
     */
    public RtkInfo() {
    }

    protected RtkInfo(Parcel in) {
        rtkId = in.readLong();
        rtkType = in.readString();
        autoType = in.readString();
        configInfo = in.readString();
        createTime = in.readLong();
    }

    public static final Creator<RtkInfo> CREATOR = new Creator<RtkInfo>() {
        @Override
        public RtkInfo createFromParcel(Parcel in) {
            return new RtkInfo(in);
        }

        @Override
        public RtkInfo[] newArray(int size) {
            return new RtkInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rtkId);
        dest.writeString(rtkType);
        dest.writeString(autoType);
        dest.writeString(configInfo);
        dest.writeLong(createTime);
    }


}
