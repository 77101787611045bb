package com.fenvitor.beaglepro.event;

/**
 * Path of a file that Utils.downloadFile saved.
 */
public class DownloadEvent {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
