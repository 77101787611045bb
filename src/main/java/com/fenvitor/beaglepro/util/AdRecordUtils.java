package com.fenvitor.beaglepro.util;

import com.fenvitor.beaglepro.model.AdRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdRecordUtils {

    /**
     * Splits a scan record into its AD structures (length, type, data); stops at a zero length or where a
     * structure would run past the end.
     */
    public static List<AdRecord> parseScanRecordAsList(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<>();
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            records.add(new AdRecord(length, scanRecord[i + 1] & 0xFF, Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length)));
            i += length + 1;
        }
        return records;
    }
}
