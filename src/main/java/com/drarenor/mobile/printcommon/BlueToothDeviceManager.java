/*
 * Lists the devices already bonded with the default Bluetooth adapter as BlueToothShowBean entries
 * holding only name and address: either all of them, or only those whose major device class is
 * imaging. One shared instance is created lazily through the holder class. Each list method
 * queries the adapter afresh on every call, so the result reflects pairing state at that moment.
 */
package com.drarenor.mobile.printcommon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BlueToothDeviceManager {

    private static final String TAG = "BlueToothDeviceManager";

    private BlueToothDeviceManager() {
    }

    public static BlueToothDeviceManager getInstance() {
        // Reading MainHolder here first loads the holder class, so the instance is built once, on
        // first use, under the class loader's thread-safety guarantee.
        return MainHolder.ZHI_LINK;
    }

    private static class MainHolder {
        private final static BlueToothDeviceManager ZHI_LINK = new BlueToothDeviceManager();
    }

    /**
     *  Serial port profile UUID (0x1101)
     */
    private UUID dvcUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * 获取打印机设备列表
     */
    public List<BlueToothShowBean> getPrinterDevices() {
        Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
        List<BlueToothShowBean> allList = new ArrayList<>();
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                // Only the major class is compared, so any imaging device passes, such as a
                // printer, camera, scanner or display, and not printers alone.
                int deviceClassInt = device.getBluetoothClass().getMajorDeviceClass();
                // 1536 打印设备
                if (BluetoothClass.Device.Major.IMAGING == deviceClassInt) {
                    BlueToothShowBean bean = new BlueToothShowBean();
                    bean.setDeviceName(device.getName());
                    bean.setAddress(device.getAddress());
                    allList.add(bean);
                }
            }
        }
        // Empty when nothing is bonded; the order follows the set's iteration order.
        return allList;
    }

    /**
     * 获取设备列表
     */
    public List<BlueToothShowBean> getAllDevices() {
        Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
        List<BlueToothShowBean> allList = new ArrayList<>();
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                BlueToothShowBean bean = new BlueToothShowBean();
                bean.setDeviceName(device.getName());
                bean.setAddress(device.getAddress());
                allList.add(bean);
            }
        }
        // Same shape as the printer list, but with no class filter.
        return allList;
    }
}
