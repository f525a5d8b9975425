/*
 * Holds one set of air-quality readings with the state of each sensor, the battery and power mode,
 * and a publish time. parseFromDevice builds one from a device packet of at least 18 bytes, and
 * the AQXHistory constructor copies a subset of a stored record. The Parcel constructor rebuilds
 * one written by writeToParcel, so both must keep exactly the same field order.
 * getFormattedTemperature renders the temperature in the unit chosen in the default shared
 * preferences.
 */
package com.sytabex.data.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.sytabex.airmentor.R;
import com.sytabex.airmentor.util.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AQXCondition implements Parcelable
{
	private static final Logger LOG = LoggerFactory
			.getLogger(AQXCondition.class);

	/**
	 * Parcelable factory; createFromParcel reads fields in the order writeToParcel wrote them.
	 */
	public static final Creator<AQXCondition> CREATOR = new Creator<AQXCondition>()
	{
		public AQXCondition createFromParcel(Parcel in)
		{
			return new AQXCondition(in);
		}

		public AQXCondition[] newArray(int size)
		{
			return new AQXCondition[size];
		}
	};

	/**
	 * Per-sensor state codes. The declaration order is not the numeric order, so use getValue
	 * rather than ordinal() when comparing with the 2-bit fields that parseFromDevice extracts.
	 */
	public enum SensorState
	{
		PLANAIR_SENSOR_OFF((byte) 0x00),
		PLANAIR_WARNING_UP((byte) 0x02),
		PLANAIR_SENSOR_FAIL((byte) 0x03),
		PLANAIR_SENSOR_READY((byte) 0x01);

		private final byte state;

		SensorState(byte state)
		{
			this.state = state;
		}

		public byte getValue()
		{
			return this.state;
		}
	}

	private long aqxSiteId = 0;
	/**
	 * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not a negative number;
	 * readings never set keep this tiny positive default.
	 */
	private float psi = Float.MIN_VALUE;
	private float so2 = Float.MIN_VALUE;
	private float co = Float.MIN_VALUE;
	private float o3 = Float.MIN_VALUE;
	private float pm100 = Float.MIN_VALUE;
	private float pm25 = Float.MIN_VALUE;
	private float no2 = Float.MIN_VALUE;
	private float windSpeed = Float.MIN_VALUE;
	private float windDirect = Float.MIN_VALUE;

	private float co2 = Float.MIN_VALUE;
	private float temperature = Float.MIN_VALUE;
	private float deltaTemperature = Float.MIN_VALUE;
	private float humidity = Float.MIN_VALUE;
	private float voc = Float.MIN_VALUE;
	/**
	 * Each sensor starts as READY (1) until a device packet or parcel sets it.
	 */
	private byte sensorCO2 = SensorState.PLANAIR_SENSOR_READY.getValue();
	private byte sensorPM25 = SensorState.PLANAIR_SENSOR_READY
			.getValue();
	private byte sensorPM100 = SensorState.PLANAIR_SENSOR_READY
			.getValue();
	private byte sensorTemperature = SensorState.PLANAIR_SENSOR_READY
			.getValue();
	private byte sensorHumidity = SensorState.PLANAIR_SENSOR_READY
			.getValue();
	private byte sensorVOC = SensorState.PLANAIR_SENSOR_READY.getValue();
	private short batteryLevel = 100;

	/**
	 * Starts as 0xFF, which as a signed byte is -1.
	 */
	private byte log = (byte) 0xFF;

	private String publishTime = "";
	private String status = "";
	private String majorPollutant = "";

	private double dTag = Double.MAX_VALUE;
	private long publishTimeTick;

	private boolean showRecommend = false;

	private byte modeDC = 0; // 1=DC 0=Battery

	public AQXCondition()
	{

	}

	/**
	 * Reading order must mirror writeToParcel field for field; a single mismatch shifts every
	 * later value, so new fields go at the end of both.
	 */
	public AQXCondition(Parcel in)
	{
		this.setPSI(in.readFloat());
		this.setSO2(in.readFloat());
		this.setCO(in.readFloat());
		this.setO3(in.readFloat());
		this.setPM100(in.readFloat());
		this.setPM25(in.readFloat());
		this.setNO2(in.readFloat());
		this.setWindSpeed(in.readFloat());
		this.setWindDirect(in.readFloat());

		this.setCO2(in.readFloat());
		this.setTemperature(in.readFloat());
		this.setHumidity(in.readFloat());
		this.setVOC(in.readFloat());

		this.setPublishTime(in.readString());
		this.setStatus(in.readString());
		this.setMajorPollutant(in.readString());
		this.setDoubleTag(in.readDouble());

		this.setSensorCO2(in.readByte());
		this.setSensorPM25(in.readByte());
		this.setSensorPM100(in.readByte());
		this.setSensorTemperature(in.readByte());
		this.setSensorHumidity(in.readByte());
		this.setSensorVOC(in.readByte());

		// The battery level travels as a long and is narrowed back to short here.
		this.setBatteryLevel((short) in.readLong());
		this.setModeDC(in.readByte());
		this.setLog(in.readByte());

		// Written as 1 or 0; any positive int reads as true.
		if (in.readInt() > 0)
			showRecommend = true;

		this.setDeltaTemperature(in.readFloat());
		this.setPublishTimeTick(in.readLong());
		this.setAqxSiteId(in.readLong());
	}

	/**
	 * Copies only the readings kept in a history record, and every other field keeps its default.
	 * The history's battery value is stored in dTag, not batteryLevel.
	 */
	public AQXCondition(AQXHistory aqx)
	{
		dTag = aqx.getBattery();
		co2 = aqx.getCO2();
		pm25 = aqx.getPM25();
		pm100 = aqx.getPM100();
		voc = aqx.getVOC();
		humidity = aqx.getHumidity();
		temperature = aqx.getTemperature();
		publishTime = aqx.getPublishTime();

	}

	public float getPSI()
	{
		return psi;
	}

	public void setPSI(float psi)
	{
		this.psi = psi;
	}

	public float getSO2()
	{
		return so2;
	}

	public void setSO2(float so2)
	{
		this.so2 = so2;
	}

	public float getCO()
	{
		return co;
	}

	public void setCO(float co)
	{
		this.co = co;
	}

	public float getO3()
	{
		return o3;
	}

	public void setO3(float o3)
	{
		this.o3 = o3;
	}

	public float getPM100()
	{
		return pm100;
	}

	public void setPM100(float pm100)
	{
		this.pm100 = pm100;
	}

	public float getPM25()
	{
		return pm25;
	}

	public void setPM25(float pm25)
	{
		this.pm25 = pm25;
	}

	public float getNO2()
	{
		return no2;
	}

	public void setNO2(float no2)
	{
		this.no2 = no2;
	}

	public float getWindSpeed()
	{
		return windSpeed;
	}

	public void setWindSpeed(float windSpeed)
	{
		this.windSpeed = windSpeed;
	}

	public float getWindDirect()
	{
		return windDirect;
	}

	public void setWindDirect(float windDirect)
	{
		this.windDirect = windDirect;
	}

	public String getPublishTime()
	{
		return publishTime;
	}

	public void setPublishTime(String publishTime)
	{
		this.publishTime = publishTime;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getMajorPollutant()
	{
		return majorPollutant;
	}

	public void setMajorPollutant(String majorPollutant)
	{
		this.majorPollutant = majorPollutant;
	}

	public double getDoubleTag()
	{
		return dTag;
	}

	public void setDoubleTag(double tag)
	{
		this.dTag = tag;
	}

	/**
	 * @return the co2
	 */
	public float getCO2()
	{
		return co2;
	}

	/**
	 * @param co2
	 *            the co2 to set
	 */
	public void setCO2(float co2)
	{
		this.co2 = co2;
	}

	/**
	 * @return the temperature
	 */
	public float getTemperature()
	{
		return temperature;
	}

	/**
	 * @param temperature
	 *            the temperature to set
	 */
	public void setTemperature(float temperature)
	{
		this.temperature = temperature;
	}

	/**
	 * @return the deltaTemperature
	 */
	public float getDeltaTemperature()
	{
		return deltaTemperature;
	}

	/**
	 * @param deltaTemperature
	 *            the deltaTemperature to set
	 */
	public void setDeltaTemperature(float deltaTemperature)
	{
		this.deltaTemperature = deltaTemperature;
	}

	/**
	 * @return the humidity
	 */
	public float getHumidity()
	{
		return humidity;
	}

	/**
	 * @param humidity
	 *            the humidity to set
	 */
	public void setHumidity(float humidity)
	{
		this.humidity = humidity;
	}

	/**
	 * @return the voc
	 */
	public float getVOC()
	{
		return voc;
	}

	/**
	 * @param voc
	 *            the voc to set
	 */
	public void setVOC(float voc)
	{
		this.voc = voc;
	}

	/**
	 * Reads bytes p and p+1 as a big-endian unsigned 16-bit value; for example 0x01, 0x2C gives
	 * 256 + 44 = 300. Masking with 0xFF stops a negative byte from sign-extending. Needs p+1
	 * inside the array.
	 */
	public static long getUnsignedShort(byte[] data, int p)
	{
		long msb = 0;
		msb |= (data[p] & 0xFF) << 8;
		msb |= (data[p + 1] & 0xFF);
		return msb;
	}

	/**
	 * A shorter or null array throws inside the try, which is logged and yields null instead of a
	 * partly filled object.
	 */
	public static AQXCondition parseFromDevice(byte[] data)
	{
		AQXCondition condition = null;
		try
		{
			condition = new AQXCondition();
			condition.setCO2(getUnsignedShort(data, 0));
			condition.setPM25(getUnsignedShort(data, 2));
			condition.setPM100(getUnsignedShort(data, 4));

			// Temperature arrives in hundredths of a degree offset by 4000: raw 6550 gives (6550 -
			// 4000) * 0.01 = 25.5, and raw 0 gives -40.0.
			condition.setTemperature((getUnsignedShort(data, 6) - 4000) * 0.01f);
			// These two bytes are used as signed values, so a byte above 0x7F becomes negative.
			condition.setDeltaTemperature(data[8]);
			condition.setHumidity(data[9]);

			condition.setVOC(getUnsignedShort(data, 10));
			condition.setPSI(getUnsignedShort(data, 12));

			// Six 2-bit sensor states packed from the low bit up: bits 0-1 CO2, 2-3 PM25, 4-5
			// PM100, 6-7 temperature, 8-9 humidity, 10-11 VOC. For example 0x0001 gives CO2 state
			// 1 (READY) and all others 0 (OFF).
			long lStatus = getUnsignedShort(data, 14);
			condition.setSensorCO2((byte) (lStatus & 0x03));
			condition.setSensorPM25((byte) ((lStatus >> 2) & 0x03));
			condition.setSensorPM100((byte) ((lStatus >> 4) & 0x03));
			condition.setSensorTemperature((byte) ((lStatus >> 6) & 0x03));
			condition.setSensorHumidity((byte) ((lStatus >> 8) & 0x03));
			condition.setSensorVOC((byte) ((lStatus >> 10) & 0x03));

			// Byte 16 packs the battery level in its low 7 bits and the DC flag in the top bit:
			// 0xE4 gives level 0x64 = 100 and mode 1.
			condition.setBatteryLevel((short) (data[16] & 0x7F));
			condition.setModeDC((byte) ((data[16] & 0x80) >> 7));
			condition.setLog(data[17]);

			// The publish time is the phone's current time at parsing, not a time from the packet.
			// Setting the time zone changes the formatter shared through Utils for all its users.
			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
			Utils.datetimeFormat.setTimeZone(TimeZone.getDefault());
			condition.setPublishTime(Utils.datetimeFormat.format(date));
			condition.setPublishTimeTick(date.getTime());

		}
		catch (Exception e)
		{
			LOG.error("Parse data from device failed." + e.toString());
			condition = null;
		}
		return condition;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeFloat(psi);
		dest.writeFloat(so2);
		dest.writeFloat(co);
		dest.writeFloat(o3);
		dest.writeFloat(pm100);
		dest.writeFloat(pm25);
		dest.writeFloat(no2);
		dest.writeFloat(windSpeed);
		dest.writeFloat(windDirect);

		dest.writeFloat(co2);
		dest.writeFloat(temperature);
		dest.writeFloat(humidity);
		dest.writeFloat(voc);

		dest.writeString(publishTime);
		dest.writeString(status);
		dest.writeString(majorPollutant);
		dest.writeDouble(dTag);

		dest.writeByte(sensorCO2);
		dest.writeByte(sensorPM25);
		dest.writeByte(sensorPM100);
		dest.writeByte(sensorTemperature);
		dest.writeByte(sensorHumidity);
		dest.writeByte(sensorVOC);

		// Written as a long to match the read in the Parcel constructor; the boolean that follows
		// goes as an int, 1 or 0.
		dest.writeLong(batteryLevel);
		dest.writeByte(modeDC);
		dest.writeByte(log);

		if (showRecommend)
			dest.writeInt(1);
		else
			dest.writeInt(0);

		dest.writeFloat(deltaTemperature);
		dest.writeLong(publishTimeTick);
		dest.writeLong(aqxSiteId);

	}

	public void setModeDC(byte modeDC)
	{
		this.modeDC = modeDC;
	}

	public byte getModeDC()
	{
		return modeDC;
	}

	public long getAqxSiteId()
	{
		return aqxSiteId;
	}

	public void setAqxSiteId(long aqxSiteId)
	{
		this.aqxSiteId = aqxSiteId;
	}

	public short getBatteryLevel()
	{
		return batteryLevel;
	}

	public void setBatteryLevel(short batteryLevel)
	{
		this.batteryLevel = batteryLevel;
	}

	public byte getLog()
	{
		return log;
	}

	public void setLog(byte log)
	{
		this.log = log;
	}

	public byte getSensorCO2()
	{
		return sensorCO2;
	}

	public void setSensorCO2(byte sensorCO2)
	{
		this.sensorCO2 = sensorCO2;
	}

	public byte getSensorPM25()
	{
		return sensorPM25;
	}

	public void setSensorPM25(byte sensorPM25)
	{
		this.sensorPM25 = sensorPM25;
	}

	public byte getSensorPM100()
	{
		return sensorPM100;
	}

	public void setSensorPM100(byte sensorPM100)
	{
		this.sensorPM100 = sensorPM100;
	}

	public byte getSensorTemperature()
	{
		return sensorTemperature;
	}

	public void setSensorTemperature(byte sensorTemperature)
	{
		this.sensorTemperature = sensorTemperature;
	}

	public byte getSensorHumidity()
	{
		return sensorHumidity;
	}

	public void setSensorHumidity(byte sensorHumidity)
	{
		this.sensorHumidity = sensorHumidity;
	}

	public byte getSensorVOC()
	{
		return sensorVOC;
	}

	public void setSensorVOC(byte sensorVOC)
	{
		this.sensorVOC = sensorVOC;
	}

	public long getPublishTimeTick()
	{
		return publishTimeTick;
	}

	public void setPublishTimeTick(long publishTimeTick)
	{
		this.publishTimeTick = publishTimeTick;
	}

	/**
	 * Uses Celsius unless the TemperaturUnit preference is false (it defaults to true), and
	 * otherwise converts with Utils.temperatureC2F. The number gets one decimal in the default
	 * locale, so the separator may be a comma. With appendUnit the matching unit string follows
	 * after a space, so 25.5 in Celsius gives "25.5" plus the Celsius unit text.
	 */
	public String getFormattedTemperature(Context context, boolean appendUnit)
	{
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		float temp = getTemperature();
		boolean showTemperatureC = preferences.getBoolean("TemperaturUnit",
				true);

		if (!showTemperatureC)
		{
			temp = (float) Utils.temperatureC2F(temp);
		}

		String temperatureText = String.format("%.1f", temp);

		if (appendUnit)
		{
			String unitText = context
					.getString(R.string.aqx_condition_unit_temperature);
			if (!showTemperatureC)
			{
				unitText = context
						.getString(R.string.aqx_condition_unit_temperature_f);
			}
			temperatureText = temperatureText + " " + unitText;
		}

		return temperatureText;
	}

	public String getPM25String()
	{
		return null;
	}

	public boolean isShowRecommend()
	{
		return showRecommend;
	}

	public void setShowRecommend(boolean showRecommend)
	{
		this.showRecommend = showRecommend;
	}
}
