// Stand-in for the OTA library of the tag's chip, which no registry serves: one CS key, placed at offset in
// the firmware image, length bytes long.
package com.csr.uenergy.ota.model;

public class CskeyItem {
    public final String name;
    public final int id;
    public final int offset;
    public final int length;
    public final byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = new byte[length];
    }
}
