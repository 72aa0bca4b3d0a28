/*
 * Answers a Flutter method channel about Bluetooth availability and asks the user to switch
 * Bluetooth on. Both entry points first call supportBlueTooth, which stores the system
 * BluetoothManager and its adapter in static fields that isEnabled later reads. getBlueTooth
 * always replies through success with a status code. openBlueTooth replies only when Bluetooth is
 * unsupported, with an error; otherwise it starts the system enable prompt, whose outcome returns
 * to the activity under REQUEST_ENABLE_BT.
 */
package com.drarenor.mobile.printcommon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;

public class BlueToothUtils {

    public static final String blueToothNotSupport = "2";//"该设备不支持蓝牙";
    public static final String blueToothOpened = "1";//"蓝牙开启成功";
    public static final String blueToothNotOpen = "4";//"蓝牙未开启";
    public static final String blueToothOpen = "3";//"蓝牙未开启，立即开启";
    /**
     * Request code given to startActivityForResult, so the activity can match the enable prompt's
     * reply in onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 8807;
    /**
     * These are set by supportBlueTooth; isEnabled() reads the adapter and returns false until that
     * has run.
     */
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothManager bluetoothManager;


    public static void openBlueTooth(Activity activity, MethodChannel.Result result) {

        if (supportBlueTooth(activity)) {
            toOpenBlueTooth(activity);
        } else {
            result.error(blueToothNotSupport, null, null);
        }
    }

    public static void getBlueTooth(Activity activity, MethodChannel.Result result) {

        if (supportBlueTooth(activity)) {
            // An enabled adapter replies "3" and a switched-off one "4"; every outcome goes through
            // success, even unsupported.
            if (isEnabled()) {
                result.success(blueToothOpen);
            } else {
                result.success(blueToothNotOpen);
            }
        } else {
            result.success(blueToothNotSupport);
        }
    }

    /**
     * 是否支持蓝牙
     *
     * @return true 支持
     */
    public static boolean supportBlueTooth(Activity mActivity) {
        bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Both static fields are reassigned on every call, so isEnabled reads the adapter from the
        // latest check; a null adapter means the device has no Bluetooth.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    /**
     * 打开蓝牙开关
     */
    public static void toOpenBlueTooth(Activity activity) {
        // The system asks the user; declining comes back as RESULT_CANCELED, and accepting as
        // RESULT_OK.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    /**
     * 判断蓝牙是否可用
     *
     * @return true enable
     */
    public static boolean isEnabled() {
        if (bluetoothAdapter == null) {
            return false;
        } else if (bluetoothAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

}
