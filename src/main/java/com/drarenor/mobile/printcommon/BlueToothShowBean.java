package com.drarenor.mobile.printcommon;

/**
 * A paired device as the device lists show it; fastjson writes it through the getters.
 */
public class BlueToothShowBean {

    private String deviceName;
    private String address;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
