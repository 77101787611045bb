// Stand-in for the OTA library of the tag's chip, which no registry serves: what OtaUpdateManager reports, on
// the main thread.
package com.csr.uenergy.ota.model;

public interface IOtaMessageListener {

    void onConnectionStateUpdate(int state);

    void onBondStateUpdate(int state);

    void onCsrOtaVersionUpdate(String version);

    void onBootloaderVersionUpdate(String version);

    void onSoftwareVersionUpdate(String version);

    void onApplicationVersionUpdate(String version);

    void onCsBlockData(byte[] value);

    void onBtAddressUpdate(String btAddr);

    void onCrystalTrimUpdate(int crystalTrim);

    void onIdentityRootUpdate(String idRoot);

    void onEncryptionRootUpdate(String encryRoot);

    void onOtauEnabled(boolean enabled);

    void onOtauStarted();

    void onOtaTransferControlStatus(short status);

    void onOtaStateUpdate(State.OtaState state);

    void onOtaProgressUpdate(int percentage, int total, int sent);

    void onOtaMessageUpdate(int messageId);
}
