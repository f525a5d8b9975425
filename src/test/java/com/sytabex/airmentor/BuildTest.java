/*
 * Two Robolectric checks: that ScanRecord pulls manufacturer data out of a raw advertisement keyed
 * by company id, and that the product screen inflates its web view.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import com.sytabex.airmentor.util.ScanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void scanRecordReadsManufacturerDataByLittleEndianCompanyId() {
        // Each structure starts with a length byte counting its type byte and payload; the 0xFF
        // structure gives the company id low byte first, 0x34 then 0x12 making 0x1234, followed by
        // two payload bytes.
        byte[] adv = {
                2, 0x01, 0x06,                                   // flags
                11, 0x09, 'a', 'i', 'r', ' ', 'm', 'e', 'n', 't', 'o', 'r', // name
                5, (byte) 0xFF, 0x34, 0x12, 0x15, 0x01,          // company 0x1234, status 0x15
                0, 0, 0 };                                       // padding
        byte[] data = ScanRecord.parseFromBytes(adv).getManufacturerSpecificData().get(0x1234);
        assertEquals(2, data.length);
        // The first payload byte is 0x15, and 0x15 masked with 0xF0 gives 0x10.
        assertEquals(0x10, data[0] & 0xF0);

        // Without a 0xFF structure the manufacturer map is empty, not null.
        byte[] noMsd = { 2, 0x01, 0x06, 3, 0x09, 'a', 'b' };
        assertEquals(0, ScanRecord.parseFromBytes(noMsd).getManufacturerSpecificData().size());
    }

    @Test
    public void productPageInflatesItsLayout() {
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.product_web_viewer));
    }
}
