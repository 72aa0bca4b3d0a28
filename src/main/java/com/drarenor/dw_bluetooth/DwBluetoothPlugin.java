/*
 * Connects a Flutter app to classic Bluetooth on Android and sends raw bytes to a printer over an
 * RFCOMM socket. Calls on the "dw_bluetooth" method channel check the adapter, list bonded devices
 * and start discovery, connect by MAC address, and write strings or bytes. Outcomes of connecting,
 * printing and scanning, and link-state changes, go back as maps keyed by "type" through the sink
 * of the "dw_bluetooth_event" channel. The field printerOutputStream is the shared link state:
 * connect replaces it, disConnect clears it, and write and connectStatus use it. Events are posted
 * to the UI thread through the activity, and permission checks use the activity binding, so
 * onAttachedToActivity must have run before these paths work.
 */
package com.drarenor.dw_bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One instance holds both channels, the activity binding and all Bluetooth state, so every
 * handler, receiver and worker thread reads and writes the same fields.
 */
public class DwBluetoothPlugin
    implements FlutterPlugin,
        MethodCallHandler,
        EventChannel.StreamHandler,
        PluginRegistry.RequestPermissionsResultListener,
        ActivityAware {
  private MethodChannel channel;
  private EventChannel eventChannel;
  /**
   * Set only between onListen and onCancel; every event send checks it and silently drops the
   * event while it is null.
   */
  private EventChannel.EventSink eventSink;
  /**
   * Link and bond state receiver from bluetoothStatusListen; each getBluetoothList replaces it and
   * onDetachedFromActivity unregisters it.
   */
  private BroadcastReceiver receiver;
  private BluetoothAdapter mBluetoothAdapter;
  private BluetoothManager mBluetoothManager;
  /**
   * Ties the permission request to onRequestPermissionsResult; results carrying any other code are
   * left to other listeners.
   */
  private static final int REQUEST_BLUETOOTH = 1452;
  /**
   * Asked for as one batch, but the result handler rechecks only the subset in
   * hasBluetoothPermissions, so denying coarse location alone does not block listing.
   */
  private static String[] PERMISSIONS_BLUETOOTH =
      new String[] {
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
      };
  private Application application;
  private Activity activity;
  /**
   * Reply of the latest getBluetoothList call, kept so the asynchronous permission flow can answer
   * it later; a new call overwrites it.
   */
  private Result getDeviceListResult;
  /**
   * Discovery receiver from startScan; null whenever no scan is being reported.
   */
  private BroadcastReceiver scanReceiver;
  private ActivityPluginBinding activityBinding;
  /**
   * Service record UUID used to open the RFCOMM socket in connect.
   */
  protected static final UUID DEFAULT_UUID =
      UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * Output stream of the connected socket; null means no link. The connect thread sets it, while
   * print threads and the main thread read it.
   */
  private OutputStream printerOutputStream;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The application context is used in getDevices so listing bonded devices does not depend on
    // the activity.
    application = (Application) flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "dw_bluetooth");
    channel.setMethodCallHandler(this);
    eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "dw_bluetooth_event");
    eventChannel.setStreamHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("checkBluetoothStatus")) {
      // Created lazily; getDefaultAdapter returns null on hardware without Bluetooth, which leads
      // to the else branch below.
      if (mBluetoothAdapter == null) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      }
      if (mBluetoothAdapter != null) {
        // Device supports Bluetooth
        if (!mBluetoothAdapter.isEnabled()) {
          // Bluetooth is not enabled :)
          Toast.makeText(activity, "请开启蓝牙", Toast.LENGTH_SHORT).show();
          result.success(false);
        } else {
          // Bluetooth is enabled
          result.success(true);
        }
      } else {
        // Device does not support Bluetooth
        Toast.makeText(activity, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
        result.success(false);
      }
    } else if (call.method.equals("connect")) {
      // The outcome reaches Dart as a "connectResult" event carrying value and mac; nothing is
      // sent through result in this branch.
      String mac = (String) call.arguments;
      if (!TextUtils.isEmpty(mac)) {
        // Socket creation and connect block, so the whole attempt runs off the main thread.
        new Thread(
                () -> {
                  try {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // getRemoteDevice throws IllegalArgumentException for a malformed address such
                    // as "AA:BB", which the outer catch reports as value false.
                    BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(mac);
                    if (bluetoothDevice != null) {
                      @SuppressLint("MissingPermission")
                      BluetoothSocket bluetoothSocket =
                          bluetoothDevice.createRfcommSocketToServiceRecord(DEFAULT_UUID);
                      if (bluetoothSocket != null) {
                        // connect() blocks until the link is up and throws on failure, which is
                        // why this runs on its own thread. Reaching the next line means the socket
                        // connected; a failed socket is closed.
                        try {
                          bluetoothSocket.connect();
                        } catch (IOException e) {
                          bluetoothSocket.close();
                          throw e;
                        }
                        if (bluetoothSocket.isConnected()) {
                          // An earlier link is closed when this one replaces it.
                          OutputStream old = printerOutputStream;
                          printerOutputStream = bluetoothSocket.getOutputStream();
                          if (old != null) {
                            try {
                              old.close();
                            } catch (IOException ignored) {
                            }
                          }
                        }
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("type", "connectResult");
                        data.put("value", true);
                        data.put("mac", mac);
                        if (eventSink != null) {
                          // The event sink must be used on the main thread, so each event is
                          // posted through runOnUiThread.
                          activity.runOnUiThread(
                              () -> {
                                eventSink.success(data);
                              });
                        }
                      } else {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("type", "connectResult");
                        data.put("value", false);
                        data.put("mac", mac);
                        if (eventSink != null) {
                          activity.runOnUiThread(
                              () -> {
                                eventSink.success(data);
                              });
                        }
                      }
                    } else {
                      Map<String, Object> data = new HashMap<String, Object>();
                      data.put("type", "connectResult");
                      data.put("value", false);
                      data.put("mac", mac);
                      if (eventSink != null) {
                        activity.runOnUiThread(
                            () -> {
                              eventSink.success(data);
                            });
                      }
                    }
                  } catch (Exception e) {
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("type", "connectResult");
                    data.put("value", false);
                    data.put("mac", mac);
                    if (eventSink != null) {
                      activity.runOnUiThread(
                          () -> {
                            eventSink.success(data);
                          });
                    }
                  }
                })
            .start();
      } else {
        // A null or empty address is rejected at once on the calling thread, with no worker thread
        // started.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", "connectResult");
        data.put("value", false);
        data.put("mac", mac);
        if (eventSink != null) {
          activity.runOnUiThread(
              () -> {
                eventSink.success(data);
              });
        }
      }
    } else if (call.method.equals("disConnect")) {
      // Clearing the field makes connectStatus and later prints see no link; the reply is true
      // even when nothing was connected.
      if (printerOutputStream != null) {
        try {
          printerOutputStream.close();
        } catch (IOException ignored) {

        }
        printerOutputStream = null;
      }
      result.success(true);
    } else if (call.method.equals("connectStatus")) {
      // The link is probed by writing one space byte, which the printer also receives. A failed
      // write means the link is gone, so the stream is forgotten.
      if (printerOutputStream != null) {
        try {
          printerOutputStream.write(" ".getBytes());
          result.success(true);
        } catch (IOException e) {
          result.success(false);
          printerOutputStream = null;
        }
      } else {
        result.success(false);
      }
    } else if (call.method.equals("printString")) {
      // getBytes uses the platform default charset, UTF-8 on Android, so each non-ASCII character
      // becomes several bytes.
      String printString = (String) call.arguments;
      // Printing blocks while chunks are sent and paced, so each job gets its own thread. Its
      // outcome arrives as a "printerEnd" event.
      new Thread(
              () -> {
                write(result, printString.getBytes(), 0, printString.getBytes().length);
              })
          .start();
    } else if (call.method.equals("printBytes")) {
      byte[] bytes = (byte[]) call.arguments;
      new Thread(
              () -> {
                write(result, bytes, 0, bytes.length);
              })
          .start();
    } else if (call.method.equals("stopScan")) {
      stopScan(result);
    } else if (call.method.equals("getBluetoothList")) {
      // Stored before the permission check because the answer may come later from
      // onRequestPermissionsResult.
      getDeviceListResult = result;
      // Listing and scanning need the permissions hasBluetoothPermissions checks, while the request
      // below asks for the whole PERMISSIONS_BLUETOOTH list.
      if (hasBluetoothPermissions()) {
        // Order matters: getDevices sets mBluetoothAdapter, which startScan then uses to start
        // discovery.
        getDevices();

        bluetoothStatusListen();

        startScan();
      } else {
        // The listener is added so the system's answer to this request reaches
        // onRequestPermissionsResult.
        activityBinding.addRequestPermissionsResultListener(this);
        ActivityCompat.requestPermissions(activityBinding.getActivity(), PERMISSIONS_BLUETOOTH, REQUEST_BLUETOOTH);
      }
    } else {
      result.notImplemented();
    }
  }

  /**
   * Sends count bytes starting at offset in chunks of at most 1024, flushing and pausing after
   * each. For example, 2500 bytes go out as 1024, 1024 and 452, and then a printerEnd event with
   * true is sent. With no link nothing is sent and no event follows. An IOException midway sends
   * printerEnd false after the earlier chunks have already gone out.
   */
  public void write(Result result, byte[] bytes, int offset, int count) {
    // The stream of this job: disConnect may clear the field meanwhile, which fails the next write.
    OutputStream printerOutputStream = this.printerOutputStream;
    if(printerOutputStream != null) {
      try {
        // Send in chunks of at most 1024 bytes
        while(count > 0) {
          int buffSize = Math.min(count, 1024);
          printerOutputStream.write(bytes, offset, buffSize);
          printerOutputStream.flush();
          Sleeper.sleep(10);
          // Advancing offset and shrinking count together keeps the next chunk right after the
          // last one; the loop ends when count reaches zero.
          offset += buffSize;
          count -= buffSize;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", "printerEnd");
        data.put("value", true);
        if (eventSink != null) {
          activity.runOnUiThread(
                  () -> {
                    eventSink.success(data);
                  });
        }
      } catch (IOException e) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", "printerEnd");
        data.put("value", false);
        if (eventSink != null) {
          activity.runOnUiThread(
                  () -> {
                    eventSink.success(data);
                  });
        }
      }
    }
  }

  /**
   * Lists only already-bonded devices, with no discovery. Each entry has address, name and the
   * integer device type. An empty bonded set answers with an empty list. It relies on
   * getDeviceListResult having been set by getBluetoothList.
   */
  @SuppressLint("MissingPermission")
  private void getDevices() {
    // 获取本地蓝牙适配器，即蓝牙设备
    mBluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
    // This adapter replaces any earlier one in the field and is the one startScan and stopScan use
    // afterwards.
    mBluetoothAdapter = mBluetoothManager.getAdapter();
    // 获取已配对蓝牙设备
    Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();

    List<Map<String, Object>> deviceInfos = new ArrayList<>();
    for (BluetoothDevice device : devices) {
      Map<String, Object> deviceInfo = new HashMap<>();
      deviceInfo.put("address",device.getAddress());
      deviceInfo.put("name",device.getName());
      deviceInfo.put("type",device.getType());
      deviceInfos.add(deviceInfo);
    }

    getDeviceListResult.success(deviceInfos);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the method handler is detached; the event channel's stream handler stays set.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // The binding is needed for permission checks and requests, and the activity for toasts,
    // receivers and runOnUiThread.
    activityBinding = binding;
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {}

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {}

  @Override
  public void onDetachedFromActivity() {
    // The activity is gone: its receivers are unregistered and discovery is stopped.
    if (receiver != null) {
      activity.unregisterReceiver(receiver);
      receiver = null;
    }
    // Passing null means no reply is sent, since no call is waiting here.
    stopScan(null);
  }

  @Override
  public boolean onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Runs after the system permission dialog. It repeats the same steps as getBluetoothList so
    // the pending call is completed either way.
    if (requestCode == REQUEST_BLUETOOTH) {
      // The list is fetched only when every permission it needs is granted; otherwise the pending
      // call is answered with an error.
      if (hasBluetoothPermissions()) {
        getDevices();

        bluetoothStatusListen();

        startScan();
      } else if (getDeviceListResult != null) {
        getDeviceListResult.error("permission_denied", "Bluetooth permissions denied", null);
      }
      // Returning true marks this result as handled by this plugin.
      return true;
    }
    return false;
  }

  /** BLUETOOTH and fine location, and on Android 12+ also connect and scan. */
  private boolean hasBluetoothPermissions() {
    Activity activity = activityBinding.getActivity();
    // For example, on Android 11 with BLUETOOTH and fine location granted this is true whatever
    // the connect and scan permissions are. On Android 12 and later both of those must also be
    // granted.
    return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Each discovered device that has a name becomes a "ScanDevice" event holding address, name and
   * type. Events keep coming until discovery ends or stopScan unregisters the receiver.
   */
  @SuppressLint("MissingPermission")
  private void startScan() {
    // A scan started by an earlier getBluetoothList call stops reporting through its receiver.
    if (scanReceiver != null) {
      activity.unregisterReceiver(scanReceiver);
    }
    scanReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
              BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
              if (device != null) {
                // Unnamed devices are skipped, so the name in a ScanDevice event is never null.
                if (device.getName() == null) {
                  return;
                }
                Map<String, Object> deviceInfo = new HashMap<>();
                deviceInfo.put("address",device.getAddress());
                deviceInfo.put("name",device.getName());
                deviceInfo.put("type",device.getType());
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", "ScanDevice"); // 客户端可以根据这个区分同一个Event回调中的不同回调类型
                data.put("value", deviceInfo);
                if (eventSink != null) {
                  activity.runOnUiThread(
                      () -> {
                        eventSink.success(data);
                      });
                }
              }
            }
          }
        };
    // Register for broadcasts when a device is discovered.
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    // The receiver is registered before discovery starts so no early ACTION_FOUND broadcast is
    // missed.
    activity.registerReceiver(scanReceiver, filter);
    mBluetoothAdapter.startDiscovery();
  }

  /**
   * Safe to call with no scan running: each step checks its own state first, and the reply is true
   * either way.
   */
  @SuppressLint("MissingPermission")
  private void stopScan(Result result) {
    if (scanReceiver != null) {
      activity.unregisterReceiver(scanReceiver);
      scanReceiver = null;
    }
    if (mBluetoothAdapter != null) {
      // On Android 12+ without BLUETOOTH_SCAN no discovery was started, so none is cancelled.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
          || ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
        mBluetoothAdapter.cancelDiscovery();
      }
    }
    if (result != null) {
      result.success(true);
    }
  }

  /**
   * Turns bond changes and ACL link broadcasts into "connectStatus" events. Bonded or ACL
   * connected gives true; unbonded, bonding or ACL disconnected gives false. These events carry no
   * address, so they cover any device, not only the connected printer.
   */
  @SuppressLint("MissingPermission")
  private void bluetoothStatusListen() {
    if (receiver != null) {
      activity.unregisterReceiver(receiver);
    }
    receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
              // 蓝牙绑定状态发生变化
              int state;
              BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

              // The device is taken from the broadcast extra and read without a null check.
              state = device.getBondState();
              switch (state) {
                case BluetoothDevice.BOND_BONDED:
                {
                  Map<String, Object> data = new HashMap<String, Object>();
                  data.put("type", "connectStatus");
                  data.put("value", true);
                  if (eventSink != null) {
                    activity.runOnUiThread(
                        () -> {
                          eventSink.success(data);
                        });
                  }
                  break;
                }
                case BluetoothDevice.BOND_NONE:
                case BluetoothDevice.BOND_BONDING:
                {
                  Map<String, Object> data = new HashMap<String, Object>();
                  data.put("type", "connectStatus");
                  data.put("value", false);
                  if (eventSink != null) {
                    activity.runOnUiThread(
                        () -> {
                          eventSink.success(data);
                        });
                  }
                  break;
                }
                // Bond states other than the three above send no event.
                default:
                  break;
              }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
              intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
              // 设备连接成功
              Map<String, Object> data = new HashMap<String, Object>();
              data.put("type", "connectStatus");
              data.put("value", true);
              if (eventSink != null) {
                activity.runOnUiThread(
                    () -> {
                      eventSink.success(data);
                    });
              }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
              // 设备连接已断开
              Map<String, Object> data = new HashMap<String, Object>();
              data.put("type", "connectStatus");
              data.put("value", false);
              if (eventSink != null) {
                activity.runOnUiThread(
                    () -> {
                      eventSink.success(data);
                    });
              }
            }
          }
        };
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    // Registered on the activity, so its lifetime follows the activity and it is removed in
    // onDetachedFromActivity.
    activity.registerReceiver(receiver, filter);
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    try {
      eventSink = events;
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onCancel(Object arguments) {
    try {
      eventSink = null;
    } catch (Exception ignored) {
    }
  }
}
