/*
 * Computes a table-driven 16-bit checksum over a byte array and returns it either as a lowercase
 * hex string or as a number. A static initializer fills the 256-entry lookup table once when the
 * class loads, so it is complete before either method runs. Both methods then share that table and
 * apply the same right-shifting update to each byte, starting from 0. The two methods differ only
 * in how they hand back the final value.
 */
package com.sytabex.airmentor.util;

public class CRC16 {
    /**
     * Indexed by the low eight bits of the running value XOR the next input byte. Every entry is
     * below 65536, and the running value starts at 0, so each update keeps the result within
     * 0..65535.
     */
    static int[] table;

    static {
        // Entries go into a local array, which is published to the shared field only once it is
        // complete. Index 0 is never assigned and keeps Java's default of 0, so a zero byte
        // applied to a zero running value leaves it at 0.
        final int[] buf = new int[256];

        buf[1] = 49345;
        buf[2] = 49537;
        buf[3] = 320;
        buf[4] = 49921;
        buf[5] = 960;
        buf[6] = 640;
        buf[7] = 49729;
        buf[8] = 50689;
        buf[9] = 1728;
        buf[10] = 1920;
        buf[11] = 51009;
        buf[12] = 1280;
        buf[13] = 50625;
        buf[14] = 50305;
        buf[15] = 1088;
        buf[16] = 52225;
        buf[17] = 3264;
        buf[18] = 3456;
        buf[19] = 52545;
        buf[20] = 3840;
        buf[21] = 53185;
        buf[22] = 52865;
        buf[23] = 3648;
        buf[24] = 2560;
        buf[25] = 51905;
        buf[26] = 52097;
        buf[27] = 2880;
        buf[28] = 51457;
        buf[29] = 2496;
        buf[30] = 2176;
        buf[31] = 51265;
        buf[32] = 55297;
        buf[33] = 6336;
        buf[34] = 6528;
        buf[35] = 55617;
        buf[36] = 6912;
        buf[37] = 56257;
        buf[38] = 55937;
        buf[39] = 6720;
        buf[40] = 7680;
        buf[41] = 57025;
        buf[42] = 57217;
        buf[43] = 8000;
        buf[44] = 56577;
        buf[45] = 7616;
        buf[46] = 7296;
        buf[47] = 56385;
        buf[48] = 5120;
        buf[49] = 54465;
        buf[50] = 54657;
        buf[51] = 5440;
        buf[52] = 55041;
        buf[53] = 6080;
        buf[54] = 5760;
        buf[55] = 54849;
        buf[56] = 53761;
        buf[57] = 4800;
        buf[58] = 4992;
        buf[59] = 54081;
        buf[60] = 4352;
        buf[61] = 53697;
        buf[62] = 53377;
        buf[63] = 4160;
        buf[64] = 61441;
        buf[65] = 12480;
        buf[66] = 12672;
        buf[67] = 61761;
        buf[68] = 13056;
        buf[69] = 62401;
        buf[70] = 62081;
        buf[71] = 12864;
        buf[72] = 13824;
        buf[73] = 63169;
        buf[74] = 63361;
        buf[75] = 14144;
        buf[76] = 62721;
        buf[77] = 13760;
        buf[78] = 13440;
        buf[79] = 62529;
        buf[80] = 15360;
        buf[81] = 64705;
        buf[82] = 64897;
        buf[83] = 15680;
        buf[84] = 65281;
        buf[85] = 16320;
        buf[86] = 16000;
        buf[87] = 65089;
        buf[88] = 64001;
        buf[89] = 15040;
        buf[90] = 15232;
        buf[91] = 64321;
        buf[92] = 14592;
        buf[93] = 63937;
        buf[94] = 63617;
        buf[95] = 14400;
        buf[96] = 10240;
        buf[97] = 59585;
        buf[98] = 59777;
        buf[99] = 10560;
        buf[100] = 60161;
        buf[101] = 11200;
        buf[102] = 10880;
        buf[103] = 59969;
        buf[104] = 60929;
        buf[105] = 11968;
        buf[106] = 12160;
        buf[107] = 61249;
        buf[108] = 11520;
        buf[109] = 60865;
        buf[110] = 60545;
        buf[111] = 11328;
        buf[112] = 58369;
        buf[113] = 9408;
        buf[114] = 9600;
        buf[115] = 58689;
        buf[116] = 9984;
        buf[117] = 59329;
        buf[118] = 59009;
        buf[119] = 9792;
        buf[120] = 8704;
        buf[121] = 58049;
        buf[122] = 58241;
        buf[123] = 9024;
        buf[124] = 57601;
        buf[125] = 8640;
        buf[126] = 8320;
        buf[127] = 57409;
        buf[128] = 40961;
        buf[129] = 24768;
        buf[130] = 24960;
        buf[131] = 41281;
        buf[132] = 25344;
        buf[133] = 41921;
        buf[134] = 41601;
        buf[135] = 25152;
        buf[136] = 26112;
        buf[137] = 42689;
        buf[138] = 42881;
        buf[139] = 26432;
        buf[140] = 42241;
        buf[141] = 26048;
        buf[142] = 25728;
        buf[143] = 42049;
        buf[144] = 27648;
        buf[145] = 44225;
        buf[146] = 44417;
        buf[147] = 27968;
        buf[148] = 44801;
        buf[149] = 28608;
        buf[150] = 28288;
        buf[151] = 44609;
        buf[152] = 43521;
        buf[153] = 27328;
        buf[154] = 27520;
        buf[155] = 43841;
        buf[156] = 26880;
        buf[157] = 43457;
        buf[158] = 43137;
        buf[159] = 26688;
        buf[160] = 30720;
        buf[161] = 47297;
        buf[162] = 47489;
        buf[163] = 31040;
        buf[164] = 47873;
        buf[165] = 31680;
        buf[166] = 31360;
        buf[167] = 47681;
        buf[168] = 48641;
        buf[169] = 32448;
        buf[170] = 32640;
        buf[171] = 48961;
        buf[172] = 32000;
        buf[173] = 48577;
        buf[174] = 48257;
        buf[175] = 31808;
        buf[176] = 46081;
        buf[177] = 29888;
        buf[178] = 30080;
        buf[179] = 46401;
        buf[180] = 30464;
        buf[181] = 47041;
        buf[182] = 46721;
        buf[183] = 30272;
        buf[184] = 29184;
        buf[185] = 45761;
        buf[186] = 45953;
        buf[187] = 29504;
        buf[188] = 45313;
        buf[189] = 29120;
        buf[190] = 28800;
        buf[191] = 45121;
        buf[192] = 20480;
        buf[193] = 37057;
        buf[194] = 37249;
        buf[195] = 20800;
        buf[196] = 37633;
        buf[197] = 21440;
        buf[198] = 21120;
        buf[199] = 37441;
        buf[200] = 38401;
        buf[201] = 22208;
        buf[202] = 22400;
        buf[203] = 38721;
        buf[204] = 21760;
        buf[205] = 38337;
        buf[206] = 38017;
        buf[207] = 21568;
        buf[208] = 39937;
        buf[209] = 23744;
        buf[210] = 23936;
        buf[211] = 40257;
        buf[212] = 24320;
        buf[213] = 40897;
        buf[214] = 40577;
        buf[215] = 24128;
        buf[216] = 23040;
        buf[217] = 39617;
        buf[218] = 39809;
        buf[219] = 23360;
        buf[220] = 39169;
        buf[221] = 22976;
        buf[222] = 22656;
        buf[223] = 38977;
        buf[224] = 34817;
        buf[225] = 18624;
        buf[226] = 18816;
        buf[227] = 35137;
        buf[228] = 19200;
        buf[229] = 35777;
        buf[230] = 35457;
        buf[231] = 19008;
        buf[232] = 19968;
        buf[233] = 36545;
        buf[234] = 36737;
        buf[235] = 20288;
        buf[236] = 36097;
        buf[237] = 19904;
        buf[238] = 19584;
        buf[239] = 35905;
        buf[240] = 17408;
        buf[241] = 33985;
        buf[242] = 34177;
        buf[243] = 17728;
        buf[244] = 34561;
        buf[245] = 18368;
        buf[246] = 18048;
        buf[247] = 34369;
        buf[248] = 33281;
        buf[249] = 17088;
        buf[250] = 17280;
        buf[251] = 33601;
        buf[252] = 16640;
        buf[253] = 33217;
        buf[254] = 32897;
        buf[255] = 16448;
        table = buf;
    }

    /**
     * Returns the checksum through Integer.toHexString, so digits are lowercase and never
     * zero-padded: a value of 320 prints as 140, and an empty array yields "0". A null array
     * throws NullPointerException at bytes.length.
     */
    public static String CRC16Hex(byte[] bytes) {
        int crc = 0;
        int length = bytes.length;
        // The loop has no condition of its own; the length check inside is its only exit, and that
        // exit also returns the final value.
        for (int index = 0; ; index++) {
            if (index >= length)
                return Integer.toHexString(crc);
            // Shift binds tighter than XOR, so this is (crc >>> 8) XOR the table entry. Java bytes
            // are signed and sign-extend when widened, e.g. -1 becomes all ones, but & 0xFF keeps
            // only the low eight bits, so bytes 128..255 still index the table correctly. Example:
            // from crc 0, the single byte 3 selects table[3] and gives 320.
            crc = crc >>> 8 ^ table[(crc ^ bytes[index]) & 0xFF];
        }
    }

    /**
     * Same computation as CRC16Hex, but returns the value boxed as an Integer in 0..65535. An
     * empty array gives 0, and a null array throws NullPointerException.
     */
    public static Integer CRC16Value(byte[] bytes) {
        int crc = 0;
        int length = bytes.length;
        for (int index = 0; ; index++) {
            if (index >= length)
                return crc;
            // Must match the update in CRC16Hex exactly, or the two methods would disagree on the
            // same input.
            crc = crc >>> 8 ^ table[(crc ^ bytes[index]) & 0xFF];
        }
    }
}
