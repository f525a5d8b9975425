package com.sytabex.airmentor.util;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * The AD structures of a BLE advertisement as given to LeScanCallback.onLeScan. Each structure is
 * [length][type][data], where length counts the type byte and the data.
 */
public class ScanRecord {
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Company id (little-endian in the advertisement) to the bytes that follow it.
     */
    private final SparseArray<byte[]> manufacturerSpecificData;

    private ScanRecord(SparseArray<byte[]> manufacturerSpecificData) {
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * Parsing stops at a zero length or at the end of the bytes; a structure cut off by the end is
     * dropped.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
        int currentPos = 0;

        while (currentPos < scanRecord.length) {
            int length = scanRecord[currentPos++] & 0xFF;
            if (length == 0 || currentPos + length > scanRecord.length) {
                break;
            }

            int dataLength = length - 1;
            int fieldType = scanRecord[currentPos] & 0xFF;
            int dataPos = currentPos + 1;

            if (fieldType == DATA_TYPE_MANUFACTURER_SPECIFIC_DATA && dataLength >= 2) {
                int companyId = ((scanRecord[dataPos + 1] & 0xFF) << 8) | (scanRecord[dataPos] & 0xFF);
                manufacturerData.put(companyId, Arrays.copyOfRange(scanRecord, dataPos + 2, dataPos + dataLength));
            }
            currentPos += length;
        }
        return new ScanRecord(manufacturerData);
    }
}
