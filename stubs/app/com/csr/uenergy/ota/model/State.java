// Stand-in for the OTA library of the tag's chip, which no registry serves: the states that OtaUpdateManager
// reports, and which CS block entry it reads next.
package com.csr.uenergy.ota.model;

public class State {

    public enum OtaState {
        STATE_OTA_READ_CS_BLOCK, STATE_OTA_INIT_READ_BT_ADDRESS, STATE_OTA_INIT_READ_XTAL_TRIM,
        STATE_OTA_INIT_READ_IDENTITY_ROOT, STATE_OTA_INIT_READ_ENCRYPTION_ROOT, STATE_OTA_INIT_READ_CHALLENGE,
        STATE_OTA_WRITE_RESPONSE, STATE_OTA_SET_MODE, STATE_OTA_RECONNECT_GATT, STATE_OTA_SET_CURRENT_APP,
        STATE_OTA_SET_TRANSFER_CTRL, STATE_OTA_PAUSE_DATA_TRANSFER, STATE_OTA_ABORT_DATA_TRANSFER,
        STATE_OTA_SET_TRANSFER_COMPLETE
    }

    /**
     * The CS block entries in reading order; valueOf() is the entry's CS key id in cskey_db.
     */
    public enum ReadCsBlockState {
        READ_CS_BLOCK_BUILD_ID(0), READ_CS_BLOCK_BT_ADDRESS(1), READ_CS_BLOCK_XLST(2),
        READ_CS_BLOCK_IDENTITY_ROOT(17), READ_CS_BLOCK_ENCRYPTION_ROOT(18);

        private final int id;

        ReadCsBlockState(int id) {
            this.id = id;
        }

        public int valueOf() {
            return id;
        }
    }

    /**
     * The entry the next readNextCsBlock reads; null once all are read.
     */
    static ReadCsBlockState sReadCsBlockState;

    public static ReadCsBlockState getReadCsBlockState() {
        return sReadCsBlockState;
    }
}
