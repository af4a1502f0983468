package com.su.device.plugin;

/**
 * One Bluetooth state for the page: code (0 unknown, 1 on, 2 off, 3 GPS off, 4 no location
 * permission) and its text.
 */
public class BleStatus {
    private int code;
    private String status;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
