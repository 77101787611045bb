// Stand-in for the OTA library of the tag's chip, which no registry serves: the user key settings, read from
// name=value lines (raw/userkey).
package com.csr.uenergy.ota.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UserKeyConfiguration {
    private final Properties mKeys = new Properties();

    public void load(InputStream in) {
        try {
            mKeys.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getConfirmationMethod() {
        return Integer.parseInt(mKeys.getProperty("confirmation_method", "0"));
    }

    public int getUpgradeBehaviour() {
        return Integer.parseInt(mKeys.getProperty("upgrade_behaviour", "0"));
    }
}
