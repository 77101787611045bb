// Stand-in for the OTA library of the tag's chip, which no registry serves. It plays the chip's bootloader in
// process: connect gives its CS block (build id, the device's BT address, crystal trim, random identity and
// encryption roots), read one entry per readNextCsBlock; then the OTA states up to the transfer, and the
// image with the CS keys merged in, taken in 20-byte chunks. Every callback comes through the main thread's
// Handler.
package com.csr.uenergy.ota.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;

public class OtaUpdateManager {

    private static final String BOOTLOADER_VERSION = "5";// CS block reads need a version above 4
    private static final int BUILD_ID = 1;
    private static final int CRYSTAL_TRIM = 0x20;
    private static final int CHUNK_SIZE = 20;

    private static OtaUpdateManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IOtaMessageListener mListener;
    private boolean mHostValidation;
    private String mBtAddress;
    private byte[][] mCsBlock;// indexed by ReadCsBlockState.ordinal()
    private ArrayList<CskeyItem> mCskeyList;
    private final ArrayList<CskeyItem> mMergedCskeys = new ArrayList<>();
    private byte[] mImage;
    private int mSent;

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new OtaUpdateManager();
        }
    }

    public static OtaUpdateManager getInstance() {
        return sInstance;
    }

    public void setHostValidation(boolean hostValidation) {
        mHostValidation = hostValidation;
    }

    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        mListener = listener;
        mBtAddress = device.getAddress();
        byte[] address = new byte[6];
        String[] parts = mBtAddress.split(":");
        for (int i = 0; i < address.length; i++) {
            address[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        byte[] identityRoot = new byte[16];
        byte[] encryptionRoot = new byte[16];
        new SecureRandom().nextBytes(identityRoot);
        new SecureRandom().nextBytes(encryptionRoot);
        mCsBlock = new byte[][]{{BUILD_ID, 0}, address, {CRYSTAL_TRIM, 0}, identityRoot, encryptionRoot};
        mMergedCskeys.clear();
        State.sReadCsBlockState = State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID;
        mHandler.post(() -> {
            mListener.onConnectionStateUpdate(2);
            mListener.onCsrOtaVersionUpdate(BOOTLOADER_VERSION);
        });
    }

    public void setNextReadCsBlockState() {
        State.ReadCsBlockState state = State.sReadCsBlockState;
        State.ReadCsBlockState[] all = State.ReadCsBlockState.values();
        State.sReadCsBlockState = state == null || state.ordinal() + 1 == all.length ? null : all[state.ordinal() + 1];
    }

    /**
     * Reads the current CS block entry; once all are read, reports the keys and offers OTA mode.
     */
    public void readNextCsBlock() {
        State.ReadCsBlockState state = State.sReadCsBlockState;
        if (state != null) {
            byte[] value = mCsBlock[state.ordinal()].clone();
            mHandler.post(() -> {
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_READ_CS_BLOCK);
                mListener.onCsBlockData(value);
            });
            return;
        }
        mHandler.post(() -> {
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
            mListener.onBtAddressUpdate(mBtAddress);
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
            mListener.onCrystalTrimUpdate(CRYSTAL_TRIM);
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
            mListener.onIdentityRootUpdate(hex(mCsBlock[3]));
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
            mListener.onEncryptionRootUpdate(hex(mCsBlock[4]));
            if (mHostValidation) {
                mListener.onOtaMessageUpdate(5);// this bootloader holds no shared secret to answer a challenge with
            } else {
                mListener.onOtauEnabled(true);
            }
        });
    }

    /**
     * Boot-loader mode: transfer control reports initialised (1).
     */
    public void enableOTAMode() {
        mHandler.post(() -> {
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_MODE);
            mListener.onOtaTransferControlStatus((short) 1);
        });
    }

    public boolean getBootloaderSoftwareVersionSupported() {
        return true;
    }

    /**
     * Transfer control changes reach the listener as onOtaTransferControlStatus: nothing to register.
     */
    public void registerBootloaderTransferControlNotifiocation() {
    }

    public void readBootloadVersion() {
        mHandler.post(() -> mListener.onBootloaderVersionUpdate(BOOTLOADER_VERSION));
    }

    public void readBootloaderSoftwareVersion() {
        mHandler.post(() -> mListener.onSoftwareVersionUpdate(BOOTLOADER_VERSION));
    }

    /**
     * False: the CS keys come from the CS block reads, so the two methods below are not reached.
     */
    public boolean getReadCskeyFromBootloader() {
        return false;
    }

    public void readCSKeysFromBootloaderService(int blockId, int keyId) {
    }

    public void readDataTransferCharacteristic() {
    }

    public void setApplicationOnChip(int applicationId) {
        mHandler.post(() -> mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_CURRENT_APP));
    }

    public void setTransferControlInProgress() {
        mHandler.post(() -> mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL));
    }

    public ArrayList<CskeyItem> getCskeyList() {
        return mCskeyList;
    }

    public void setCskeyList(ArrayList<CskeyItem> cskeyList) {
        mCskeyList = cskeyList;
    }

    public void addMergedCskeyItem(CskeyItem item) {
        mMergedCskeys.add(item);
    }

    /**
     * Writes each merged CS key (which carry the address, trim and roots read) into a copy of the
     * image at its offset; false when there is none or one does not fit.
     */
    public boolean setImageData(byte[] imageData, String btAddress, int crystalTrim, String identityRoot, String encryptionRoot) {
        byte[] image = imageData.clone();
        for (CskeyItem key : mMergedCskeys) {
            if (key.offset + key.length > image.length) {
                return false;
            }
            System.arraycopy(key.value, 0, image, key.offset, key.length);
        }
        mImage = image;
        mSent = 0;
        return !mMergedCskeys.isEmpty();
    }

    /**
     * Sends one chunk; the next follows until the whole image is sent.
     */
    public void sendNextImageChunk() {
        mSent += Math.min(CHUNK_SIZE, mImage.length - mSent);
        int sent = mSent;
        int total = mImage.length;
        mHandler.post(() -> {
            mListener.onOtaProgressUpdate((int) (sent * 100L / total), total, sent);
            if (sent < total) {
                sendNextImageChunk();
            } else {
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
            }
        });
    }

    /**
     * Stops reporting to the listener that context is.
     */
    public void destroy(Context context) {
        if (mListener == context) {
            mHandler.removeCallbacksAndMessages(null);
            mListener = null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
