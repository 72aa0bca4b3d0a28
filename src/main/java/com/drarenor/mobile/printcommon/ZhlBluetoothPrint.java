package com.drarenor.mobile.printcommon;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Prints to a Bluetooth printer over an RFCOMM link to its serial port. The link is kept by the
 * class, so every instance sees and uses the one connection.
 */
public class ZhlBluetoothPrint {

    private static final String TAG = "ZhlBluetoothPrint";

    /**
     *  Serial port profile UUID (0x1101)
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static volatile BluetoothSocket socket;
    private static volatile OutputStream outputStream;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ConnectListener {
        void success();

        void failed();
    }

    public ZhlBluetoothPrint(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    /**
     * Connects on a worker thread, since connect() blocks; the listener hears on the main thread.
     */
    public void connect(String address, ConnectListener listener) {
        new Thread(() -> {
            try {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothSocket s = manager.getAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                outputStream = s.getOutputStream();
                socket = s;
                mainHandler.post(listener::success);
            } catch (Exception e) {
                Log.e(TAG, "connect " + address + " failed", e);
                mainHandler.post(listener::failed);
            }
        }).start();
    }

    public void sendPrint(String content) {
        try {
            outputStream.write(content.getBytes());
            outputStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "sendPrint failed", e);
        }
    }

    /**
     * Closes the current link after delayMillis; a link made in the meantime stays open.
     */
    public void disconnect(Long delayMillis) {
        BluetoothSocket s = socket;
        if (s == null) {
            return;
        }
        mainHandler.postDelayed(() -> {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "disconnect failed", e);
            }
            if (socket == s) {
                socket = null;
                outputStream = null;
            }
        }, delayMillis == null ? 0 : delayMillis);
    }
}
