/*
 * Holds one air-quality sample from a device, and turns a raw device byte record into such a
 * sample. parseFromDevice reads big-endian unsigned shorts at fixed offsets through
 * getUnsignedShort and scales the temperature. It dates the sample by subtracting the gap between
 * the device's current and log counters from the phone's clock. Parcel support writes a subset of
 * the fields and reads them back in the same fixed order.
 */
package com.sytabex.data.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.sytabex.airmentor.util.Utils;

import java.util.Calendar;
import java.util.Date;

public class AQXHistory implements Parcelable {
    private String publishTime;
    private long   publishTimeTick = 0L;
    private String macAddress;
    /**
     * Readings start at very small float constants, and the counters at Long.MIN_VALUE, until a
     * parser or setter assigns them.
     */
    private float  deviceStatus = Float.MIN_NORMAL;
    private float  pm100        = Float.MIN_NORMAL;
    private float  pm25         = Float.MIN_NORMAL;
    private float  co2          = Float.MIN_NORMAL;
    private float  temperature  = Float.MIN_NORMAL;
    private float  deltaTemperature = Float.MIN_NORMAL;
    private float  humidity     = Float.MIN_NORMAL;
    private float  voc          = Float.MIN_NORMAL;
    private float  psi          = Float.MIN_VALUE;
    private long   logRtc       = Long.MIN_VALUE;
    private long   currentRtc   = Long.MIN_VALUE;
    private long   userMode     = Long.MIN_VALUE;
    private float  battery      = (float) Long.MIN_VALUE;
    private byte   hasLog       = 0;

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public long getPublishTimeTick() {
        return publishTimeTick;
    }

    public void setPublishTimeTick(long publishTimeTick) {
        this.publishTimeTick = publishTimeTick;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public float getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(float deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public float getPM100() {
        return pm100;
    }

    public void setPM100(float pM100) {
        this.pm100 = pM100;
    }

    public float getPM25() {
        return pm25;
    }

    public void setPM25(float pM25) {
        this.pm25 = pM25;
    }

    public float getCO2() {
        return co2;
    }

    public void setCO2(float cO2) {
        this.co2 = cO2;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getDeltaTemperature() {
        return deltaTemperature;
    }

    public void setDeltaTemperature(float deltaTemperature) {
        this.deltaTemperature = deltaTemperature;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public float getVOC() {
        return voc;
    }

    public void setVOC(float vOC) {
        this.voc = vOC;
    }


    public long getLogRtc() {
        return logRtc;
    }

    public void setLogRtc(long logRtc) {
        this.logRtc = logRtc;
    }

    public long getCurrentRtc() {
        return currentRtc;
    }

    public void setCurrentRtc(long currentRtc) {
        this.currentRtc = currentRtc;
    }

    public long getUserMode() {
        return userMode;
    }

    public void setUserMode(long userMode) {
        this.userMode = userMode;

    }

    /**
     * Combines two bytes high-first into a value from 0 to 65535; for example, bytes 0x01 and 0x2C
     * give 300.
     */
    public static long getUnsignedShort(byte[] value, int index) {
        long ret = 0;
        ret |=  (value[index  ] & 0xFF) << 8;
        ret |=  (value[index+1] & 0xFF);

        return ret;
    }

    /**
     * Needs at least 20 bytes, up to offset 19. A shorter array, or any other exception, makes the
     * method return null instead of a partial object.
     */
    public static AQXHistory parseFromDevice(byte[] value) {
        AQXHistory ret = null;

        try {
            ret = new AQXHistory();
            ret.setCO2(getUnsignedShort(value, 0));
            ret.setPM25(getUnsignedShort(value, 2));
            ret.setPM100(getUnsignedShort(value, 4));

            // Raw values carry a 4000 offset in hundredths, so a raw 6500 becomes (6500 - 4000) *
            // 0.01 = 25.0.
            ret.setTemperature((getUnsignedShort(value,6) - 4000) * 0.01f);

            // These two single bytes are signed in Java, so a byte of 0xF6 is stored as -10, not
            // 246.
            ret.setDeltaTemperature(value[8]);
            ret.setHumidity(value[9]);         // %
            ret.setVOC(getUnsignedShort(value, 10));
            ret.setPsi(getUnsignedShort(value, 12));

            ret.setUserMode(getUnsignedShort(value, 14));
            // Byte 14 is read twice: as the high byte of the user-mode short and, on its own, as
            // the log flag.
            ret.setHasLog(value[14]);


            //  log record have unread archive data
            //  rtc ticks are in minutes, one week is 10080 minutes

            long logRTC      = getUnsignedShort(value, 16);
            // Both counters are minute ticks that wrap; their difference gives how long ago the
            // logged record was taken.
            long currentRTC  = getUnsignedShort(value, 18);


            ret.setLogRtc(logRTC);
            ret.setCurrentRtc(currentRTC);

            //  init with current date
            Calendar calendar = Calendar.getInstance();
            Date     now      = calendar.getTime();

            //  calculate by diff of current tick and log tick
            long minuteDiff = currentRTC - logRTC;

            // Adds one week of minutes until the difference is non-negative. For example, current
            // 5 and log 10075 give -10070, which becomes 10 minutes.
            while(minuteDiff < 0)
                minuteDiff += 10080; // reset for each 7 days

            // Converts minutes to milliseconds and steps back from now; 10 minutes places the
            // sample 600000 ms before the current time.
            long publishTimeTick = now.getTime() - (60000 * minuteDiff); //ms
            now.setTime(publishTimeTick);

            ret.setPublishTimeTick(publishTimeTick);
            ret.setPublishTime(Utils.datetimeFormat.format(now));
        } catch (Exception ex) {
            ret = null;
        }

        return ret;
    }

    /**
     * Android uses CREATOR to rebuild AQXHistory objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<AQXHistory> CREATOR = new Parcelable.Creator<AQXHistory>() {
        public AQXHistory createFromParcel(Parcel in) {
            return new AQXHistory(in);
        }

        public AQXHistory[] newArray(int size) {
            return new AQXHistory[size];
        }
    };

    public AQXHistory() {

    }

    /**
     * Reads must follow exactly the order used in writeToParcel. publishTimeTick,
     * deltaTemperature, battery and hasLog are not read and keep their defaults.
     */
    public AQXHistory(Parcel in) {

        macAddress  = in.readString();
        publishTime = in.readString();

        deviceStatus = in.readFloat();
        pm100        = in.readFloat();
        pm25         = in.readFloat();
        co2          = in.readFloat();
        temperature  = in.readFloat();
        humidity     = in.readFloat();

        logRtc       = in.readLong();
        currentRtc   = in.readLong();
        userMode     = in.readLong();
        voc          = in.readFloat();
        psi          = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Changing the order or set of writes here requires the same change in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(macAddress);
        dest.writeString(publishTime);

        dest.writeFloat(deviceStatus);
        dest.writeFloat(pm100);
        dest.writeFloat(pm25);
        dest.writeFloat(co2);
        dest.writeFloat(temperature);
        dest.writeFloat(humidity);

        dest.writeLong(logRtc);
        dest.writeLong(currentRtc);
        dest.writeLong(userMode);

        dest.writeFloat(voc);
        dest.writeFloat(psi);
    }

    public float getBattery() {
        return battery;
    }

    public void setBattery(float battery) {
        this.battery = battery;
    }

    public byte getHasLog() {
        return hasLog;
    }

    public void setHasLog(byte hasLog) {
        this.hasLog = hasLog;
    }

    public float getPsi() {
        return psi;
    }

    public void setPsi(float psi) {
        this.psi = psi;
    }
}
