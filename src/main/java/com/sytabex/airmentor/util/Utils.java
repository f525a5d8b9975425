/*
 * Gathers static helpers used across the app: shared date formats, pixel and unit conversions,
 * device checks for orientation, location and Bluetooth, battery icons, air-quality ratings and a
 * CSV export. Ratings read threshold, colour and text arrays from resources. getStandard builds
 * threshold-to-colour maps and getBandIndex finds the band a value falls in. getBandString and
 * getAvgString turn that band into a status text, while getNormalizeValue places different
 * measurements on one scale so getAirConditionString can pick the worst. BatteryIcons is shared
 * state: loadResource fills it, unloadResource releases it, and getBatteryIcon needs it filled.
 * exportHisotryToCSV writes the readings table row by row through joinCSV.
 */
package com.sytabex.airmentor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.widget.Toast;

import com.sytabex.airmentor.R;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.server.ChtModBus;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXHistory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Shared helpers: formats, air-quality standards and status texts, and small device utilities.
 *
 * Standards map a threshold to a colour in ascending order. A value above a threshold belongs to
 * that threshold's band; a value at or below the first threshold belongs to the first band.
 */
public class Utils {
    private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /** External storage root, set by the service. Null until then. */
    public static File applicationPath = null;
    /** True when AirMentor.debug exists under applicationPath. */
    public static boolean applicationDebug = false;
    /** Suppresses the service's toasts. */
    public static boolean SERVICE_SILENT_MODE = false;

    /** Battery icons from R.array.battery_images, filled by loadResource. */
    public static TypedArray BatteryIcons = null;

    /** Server time stamps, in UTC, for example 2016-05-01T08:00:00Z. */
    public static final SimpleDateFormat ISO8601Format = new SharedDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /** Local date and time of a reading. */
    public static final SimpleDateFormat datetimeFormat = new SharedDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** Local date and time to the minute, as the open-data feeds publish it. */
    public static final SimpleDateFormat datetimeFormat_1 = new SharedDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /** SQLite strftime text of a 'unixepoch' time. */
    public static final SimpleDateFormat datetimeFormat_UTC = new SharedDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** SQLite strftime text of a 'localtime' time. */
    public static final SimpleDateFormat datetimeFormat_Local = new SharedDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** Year and week as "yyyy-w" from strftime('%Y-%W') raised by one: weeks start on Monday. */
    public static final SimpleDateFormat datetimeWeekFormat = new SharedDateFormat("yyyy-w", Locale.US);
    /**
     * These four formats take the device's default locale and time zone, unlike the formats above,
     * which fix Locale.US.
     */
    public static final SimpleDateFormat eventDateFormat = new SharedDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat eventTimeFormat = new SharedDateFormat("HH:mm");
    public static final SimpleDateFormat eventDatetimeFormat = new SharedDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat eventListDatetimeFormat = new SharedDateFormat("yyyy-MM-dd HH:mm");

    static {
        // Only these two formats are switched to UTC. datetimeFormat_Local and the others keep the
        // device's default zone.
        ISO8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        datetimeFormat_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar weekCalendar = datetimeWeekFormat.getCalendar();
        weekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        // With a minimum of one day, the week holding January 1 is week 1. Monday-started weeks
        // then match strftime's %W plus one.
        weekCalendar.setMinimalDaysInFirstWeek(1);
    }

    /** A date format that the UI thread and background tasks may share: one parse or format at a time. */
    private static final class SharedDateFormat extends SimpleDateFormat {
        SharedDateFormat(String pattern) {
            super(pattern);
        }

        SharedDateFormat(String pattern, Locale locale) {
            super(pattern, locale);
        }

        /**
         * DateFormat's one-argument parse and format call these overloads, so the plain calls are
         * serialised as well.
         */
        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }

        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    }

    /**
     * A single generator is shared by every randomColor call.
     */
    private static final Random RANDOM = new Random();

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Android's baseline density is 160 dpi. At 480 dpi, 10 dp gives 10 * 3 = 30 pixels.
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * The current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, taking into account
     * whether the device's natural orientation is portrait or landscape.
     */
    public static int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The display's natural orientation is inferred from its current shape. A phone at
        // rotation 0 that is taller than wide is natural portrait. A tablet at rotation 0 that is
        // wider than tall is not, so for it rotation 90 maps to portrait and rotation 0 to
        // landscape.
        boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height);
        if (naturalPortrait) {
            switch (rotation) {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        switch (rotation) {
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Asks the user to open the location settings when no location provider is on.
     */
    public static void enableGPS(final Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough to skip the dialog. A missing LocationManager is
        // treated as location off, so the dialog is shown.
        if (locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return;
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(activity.getString(R.string.dialog_enable_location_service_title));
        adb.setMessage(activity.getString(R.string.dialog_enable_location_service_message));
        adb.setPositiveButton(activity.getString(R.string.dialog_location_request_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        // Cancel only closes the dialog.
        adb.setNegativeButton(activity.getString(R.string.button_cancel), null);
        adb.show();
    }

    /**
     * The GATT connection state (BluetoothProfile.STATE_*) of the device with this address.
     */
    public static int getBluetoothDeviceState(Context context, String mac) {
        // An address that fails the format check returns disconnected before any Bluetooth service
        // is touched.
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(mac);
        return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
    }

    public static void loadResource(Context context) {
        // A second call keeps the array already loaded. unloadResource recycles it and sets it
        // back to null so it can be loaded again.
        if (BatteryIcons == null) {
            BatteryIcons = context.getResources().obtainTypedArray(R.array.battery_images);
        }
    }

    public static void unloadResource() {
        if (BatteryIcons != null) {
            BatteryIcons.recycle();
            BatteryIcons = null;
        }
    }

    /**
     * The icon of the highest battery_level entry at or below the level (0-100).
     */
    public static Drawable getBatteryIcon(Context context, int level) {
        // The loop runs to the end and keeps the last entry not above the level, so the
        // battery_level array must be ascending. With [0, 20, 50, 80], level 60 gives index 2, and
        // a level below every entry gives index 0. loadResource must have run first, because
        // BatteryIcons is read here.
        int[] levels = context.getResources().getIntArray(R.array.battery_level);
        int index = 0;
        for (int i = 0; i < levels.length; i++) {
            if (level >= levels[i]) {
                index = i;
            }
        }
        return BatteryIcons.getDrawable(index);
    }

    public static int randomColor() {
        // Alpha is fixed at 255, so every colour is opaque.
        return Color.argb(255, RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
    }

    public static double temperatureC2F(double c) {
        return c * 9.0 / 5.0 + 32.0;
    }

    /** Hex dump for logs, for example "0A FF ". */
    public static String byte2String(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        return ChtModBus.bytesToHex(bytes);
    }

    public static String byte2String(byte[] bytes, int offset, int len) {
        if (bytes == null) {
            return "null";
        }
        // copyOfRange pads with zero bytes when offset + len runs past the array's end, and throws
        // when offset itself is outside the array.
        return ChtModBus.bytesToHex(Arrays.copyOfRange(bytes, offset, offset + len));
    }

    public static String getPIDTID() {
        return String.format(Locale.US, "(pid:%d, tid:%d)", android.os.Process.myPid(), android.os.Process.myTid());
    }

    /**
     * The device reports how much its own heat raises the temperature reading, in tenths of a
     * degree; the reading is lowered by that amount.
     */
    public static void calibrateSensorValue(AQXCondition condition) {
        // A reading of 25.0 with a delta of 12 becomes 25.0 - 1.2 = 23.8.
        condition.setTemperature(condition.getTemperature() - condition.getDeltaTemperature() * 0.1f);
    }

    public static void calibrateSensorValue(AQXHistory history) {
        history.setTemperature(history.getTemperature() - history.getDeltaTemperature() * 0.1f);
    }

    // ---- standards ----

    private static Map<Integer, Integer> getStandard(Context context, int valuesId, int colorsId) {
        int[] values = context.getResources().getIntArray(valuesId);
        TypedArray colors = context.getResources().obtainTypedArray(colorsId);
        Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
        // Values and colours are paired only up to the shorter array. A colour entry that cannot
        // be read as a colour becomes transparent. Because the map is a TreeMap, keys come out
        // ascending and a repeated threshold keeps the colour of its last entry.
        for (int i = 0; i < values.length && i < colors.length(); i++) {
            map.put(values[i], colors.getColor(i, Color.TRANSPARENT));
        }
        // The colours have already been copied into the map, so the TypedArray can be recycled at
        // once.
        colors.recycle();
        return map;
    }

    public static Map<Integer, Integer> getAQIStandard(Context context) {
        return getStandard(context, R.array.standard_value_aqi, R.array.standard_color_aqi);
    }

    public static Map<Integer, Integer> getPM25Standard(Context context) {
        return getStandard(context, R.array.standard_value_pm25, R.array.standard_color_pm);
    }

    public static Map<Integer, Integer> getPM100Standard(Context context) {
        return getStandard(context, R.array.standard_value_pm100, R.array.standard_color_pm);
    }

    public static Map<Integer, Integer> getCO2Standard(Context context) {
        return getStandard(context, R.array.standard_value_co2, R.array.standard_color_co2);
    }

    public static Map<Integer, Integer> getVOCStandard(Context context) {
        return getStandard(context, R.array.standard_value_voc, R.array.standard_color_voc);
    }

    public static Map<Integer, Integer> getGasStandard(Context context) {
        return getStandard(context, R.array.standard_value_gas, R.array.standard_color_gas);
    }

    public static Map<Integer, Integer> getHumidityStandard(Context context) {
        return getStandard(context, R.array.standard_value_humidity, R.array.standard_color_humidity);
    }

    /** Keys are in °C. */
    public static Map<Integer, Integer> getTemperatureStandard(Context context) {
        return getStandard(context, R.array.standard_value_temperature, R.array.standard_color_temperature);
    }

    /**
     * Places a value on its standard's scale: the band index plus the fraction of the way through
     * that band, so 0-1 is the first band, 1-2 the second and so on. Above the last threshold the
     * last band's width is used.
     */
    public static float getNormalizeValue(Map<Integer, Integer> standard, float value) {
        // Copying into a TreeMap sorts the thresholds, whatever map type the caller passed.
        List<Integer> keys = new ArrayList<Integer>(new TreeMap<Integer, Integer>(standard).keySet());
        int index = getBandIndex(keys, value);
        // With no threshold or only one, no band width exists, so 0 is returned.
        if (keys.size() < 2) {
            return index;
        }
        float lower = keys.get(index);
        float upper;
        if (index + 1 < keys.size()) {
            upper = keys.get(index + 1);
        } else {
            // Above the last threshold the previous band's width is reused. With thresholds [0,
            // 12, 35, 55], value 70 is in band 3 with lower bound 55 and upper bound 55 + 20 = 75,
            // giving 3 + 15/20 = 3.75. Value 20 gives 1 + 8/23, about 1.35.
            upper = lower + (lower - keys.get(index - 1));
        }
        float fraction = (value - lower) / (upper - lower);
        // Only band 0 can have a value below its lower bound, such as a negative reading. Clamping
        // keeps the result at 0 or more.
        if (fraction < 0) {
            fraction = 0;
        }
        return index + fraction;
    }

    /**
     * The first threshold is never compared, so everything up to the second threshold is band 0. A
     * value equal to a threshold stays in the band below it: with [0, 12, 35], 12 is band 0 and
     * 12.1 is band 1.
     */
    private static int getBandIndex(List<Integer> thresholds, float value) {
        int index = 0;
        for (int i = 1; i < thresholds.size(); i++) {
            if (value > thresholds.get(i)) {
                index = i;
            }
        }
        return index;
    }

    private static String getBandString(Context context, int valuesId, int stringsId, float value) {
        int[] values = context.getResources().getIntArray(valuesId);
        String[] strings = context.getResources().getStringArray(stringsId);
        List<Integer> thresholds = new ArrayList<Integer>();
        for (int v : values) {
            thresholds.add(v);
        }
        int index = getBandIndex(thresholds, value);
        // A band with no matching text returns null, which callers must allow for.
        if (index >= strings.length) {
            return null;
        }
        return strings[index];
    }

    // ---- status of a reading ----

    public static String getPM25Status(Context context, AQXCondition condition) {
        return getBandString(context, R.array.standard_value_pm25, R.array.status_string_pm25, condition.getPM25());
    }

    public static String getPM100Status(Context context, AQXCondition condition) {
        return getBandString(context, R.array.standard_value_pm100, R.array.status_string_pm100, condition.getPM100());
    }

    public static String getCO2Status(Context context, AQXCondition condition) {
        return getBandString(context, R.array.standard_value_co2, R.array.status_string_co2, condition.getCO2());
    }

    public static String getVOCStatus(Context context, AQXCondition condition) {
        return getBandString(context, R.array.standard_value_voc, R.array.status_string_voc, condition.getVOC());
    }

    public static String getTemperatureStatus(Context context, AQXCondition condition) {
        return getBandString(context, R.array.standard_value_temperature, R.array.status_string_temperature,
                condition.getTemperature());
    }

    public static String getHumidityStatus(Context context, AQXCondition condition) {
        return getBandString(context, R.array.standard_value_humidity, R.array.status_string_humidity,
                condition.getHumidity());
    }

    /** The VOC reading rated against the gas standard (SKU2). */
    public static String getGasAvgStatus(Context context, AQXCondition condition) {
        // On SKU2 the VOC reading is rated against the gas thresholds and texts.
        return getBandString(context, R.array.standard_value_gas, R.array.status_string_gas, condition.getVOC());
    }

    // ---- status of an average: format strings taking (rounded value, unit) ----

    /** The band of the rounded value, the number the callers show. */
    private static String getAvgString(Context context, int valuesId, int stringsId, float value) {
        // Math.round takes halves upward, so 35.5 becomes 36. The band then follows the shown
        // number rather than the raw average: with a threshold of 35, the value 35.4 rounds to 35
        // and stays in the lower band.
        return getBandString(context, valuesId, stringsId, Math.round(value));
    }

    public static String getPM25AvgStatus(Context context, float value) {
        return getAvgString(context, R.array.standard_avg_pm25, R.array.avg_description_string_pm25, value);
    }

    public static String getPM100AvgStatus(Context context, float value) {
        return getAvgString(context, R.array.standard_avg_pm100, R.array.avg_description_string_pm100, value);
    }

    public static String getCO2AvgStatus(Context context, float value) {
        return getAvgString(context, R.array.standard_avg_co2, R.array.avg_description_string_co2, value);
    }

    public static String getVOCAvgStatus(Context context, float value) {
        return getAvgString(context, R.array.standard_avg_voc, R.array.avg_description_string_voc, value);
    }

    public static String getHumidityAvgStatus(Context context, float value) {
        return getAvgString(context, R.array.standard_avg_humidity, R.array.avg_description_string_humidity, value);
    }

    /** The value is in °C. */
    public static String getTemperatureAvgStatus(Context context, float value) {
        return getAvgString(context, R.array.standard_avg_temperature, R.array.avg_description_string_temperature,
                value);
    }

    public static String getGasAvgStatus(Context context, float value) {
        return getAvgString(context, R.array.standard_avg_gas, R.array.avg_description_string_gas, value);
    }

    // ---- AQI ----

    /**
     * AQI band start to status text, ascending. Callers take each entry whose key is at most the
     * AQI, so a band after the first starts one above its threshold (the AQI is a whole number).
     */
    public static Map<Integer, String> getAQIRecommend(Context context) {
        int[] values = context.getResources().getIntArray(R.array.standard_value_aqi);
        String[] strings = context.getResources().getStringArray(R.array.recommend_string_aqi);
        Map<Integer, String> map = new TreeMap<Integer, String>();
        for (int i = 0; i < values.length && i < strings.length; i++) {
            // With thresholds [0, 50, 100] the keys become 0, 51 and 101. An AQI of 50 then
            // matches only the first entry, and 51 matches the second.
            map.put(i == 0 ? values[i] : values[i] + 1, strings[i]);
        }
        return map;
    }

    /** AQI band start to a flag, ascending; a flag above 0 shows the recommend button. */
    public static Map<Integer, Integer> getAQIRecommendDialog(Context context) {
        int[] values = context.getResources().getIntArray(R.array.standard_value_aqi);
        int[] flags = context.getResources().getIntArray(R.array.recommend_value_aqi_showdialog);
        Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
        for (int i = 0; i < values.length && i < flags.length; i++) {
            // The keys are built the same way as in getAQIRecommend, so the two maps share their
            // band starts.
            map.put(i == 0 ? values[i] : values[i] + 1, flags[i]);
        }
        return map;
    }

    /**
     * The condition's status and the measurement that stands highest on its standard's scale.
     */
    public static String getAirConditionString(Context context, AQXCondition condition, boolean sku2) {
        // Comparisons use strict greater-than, so a tie keeps the measurement checked earlier.
        // Without SKU2 the order is CO2, PM2.5, PM10, then VOC. With SKU2, dust (PM100) wins over
        // gas (the VOC reading) on a tie.
        int pollutant;
        if (sku2) {
            pollutant = R.string.aqx_condition_data_dust;
            float maxValue = getNormalizeValue(getPM100Standard(context), condition.getPM100());
            if (getNormalizeValue(getGasStandard(context), condition.getVOC()) > maxValue) {
                pollutant = R.string.aqx_condition_data_gas;
            }
        } else {
            pollutant = R.string.aqx_condition_data_co2;
            float maxValue = getNormalizeValue(getCO2Standard(context), condition.getCO2());
            float value = getNormalizeValue(getPM25Standard(context), condition.getPM25());
            if (value > maxValue) {
                pollutant = R.string.aqx_condition_data_pm25;
                maxValue = value;
            }
            value = getNormalizeValue(getPM100Standard(context), condition.getPM100());
            if (value > maxValue) {
                pollutant = R.string.aqx_condition_data_pm100;
                maxValue = value;
            }
            value = getNormalizeValue(getVOCStandard(context), condition.getVOC());
            if (value > maxValue) {
                pollutant = R.string.aqx_condition_data_voc;
            }
        }
        return String.format(context.getString(R.string.air_condition_string_formatter),
                condition.getStatus(), context.getString(pollutant));
    }

    // ---- export ----

    /**
     * Writes every stored reading (tblAQX) to a CSV file under applicationPath, oldest first, with
     * the measure time as local date-time text, and toasts the file's path.
     */
    public static void exportHisotryToCSV(Context context) {
        // The folder falls back from applicationPath to app-specific external storage, which is
        // null when that storage is unavailable, and finally to internal storage, which is always
        // present.
        File folder = applicationPath;
        if (folder == null) {
            folder = context.getExternalFilesDir(null);
        }
        if (folder == null) {
            folder = context.getFilesDir();
        }
        // The file name carries the local time to the second, so exports made in different seconds
        // do not overwrite each other.
        File file = new File(folder, "AirMentor_"
                + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".csv");

        SQLiteDatabase db = AirPlanDatabaseHelper.getAirPlanDatabase(context).getReadableDatabase();
        Cursor cursor = null;
        Writer writer = null;
        try {
            // Passing null for the columns returns every column of the table, and those names form
            // the CSV header.
            cursor = db.query("tblAQX", null, null, null, null, null, "meatureDatetime ASC");
            writer = new OutputStreamWriter(new FileOutputStream(file), UTF8_CHARSET);
            String[] columns = cursor.getColumnNames();
            writer.write(joinCSV(columns));
            // getColumnIndex gives -1 when the column is absent. No index then matches, and every
            // value is written as plain text.
            int timeColumn = cursor.getColumnIndex("meatureDatetime");
            // The row array is reused. Every field is overwritten on each pass, so no value
            // carries over from the previous row.
            String[] row = new String[columns.length];
            while (cursor.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    if (cursor.isNull(i)) {
                        row[i] = "";
                    } else if (i == timeColumn) {
                        // The stored time is in seconds since the epoch. Multiplying by 1000L in
                        // long arithmetic gives milliseconds without int overflow, and
                        // datetimeFormat renders them in the device's zone.
                        row[i] = datetimeFormat.format(new Date(cursor.getLong(i) * 1000L));
                    } else {
                        row[i] = cursor.getString(i);
                    }
                }
                writer.write(joinCSV(row));
            }
            writer.flush();
            LOG.info("Export history to " + file.getAbsolutePath());
            Toast.makeText(context, context.getString(R.string.export_history_done, file.getAbsolutePath()),
                    Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            LOG.error("Export history failed." + e.toString());
            Toast.makeText(context, context.getString(R.string.export_history_failed), Toast.LENGTH_LONG).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (writer != null) {
                try {
                    // Closing flushes any remaining output. A failure while closing is ignored
                    // because the success or failure toast has already been shown.
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static String joinCSV(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            String field = fields[i];
            // Fields must not be null; the export turns null values into empty strings first. A
            // field with a comma, quote or newline is wrapped in quotes with inner quotes doubled,
            // so a"b becomes "a""b".
            if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0) {
                field = "\"" + field.replace("\"", "\"\"") + "\"";
            }
            sb.append(field);
        }
        // Each record ends with CRLF, the line ending CSV readers expect.
        sb.append("\r\n");
        return sb.toString();
    }
}
