/*
 * Drives a USB smart-card reader through the smartcard library's Reader. connectDevice builds the
 * reader and requests USB permission for a listed device. The permission broadcast starts
 * OpenTask, which opens the reader and answers the pending connect result. The reader's state
 * listener then starts DecodeCardTask when a card is present and ExitCardTask when it is absent,
 * and each task ends on the main thread by sending a JSON event. Reads use slot 0 and choose one
 * of two command paths by _cardType, which changeCardType can switch between reads.
 */
package com.zenvivo.nfc.zenvivo_nfc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.acs.smartcard.Reader;
import com.google.gson.Gson;

import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * All state is static, so a second connectDevice replaces the reader, context and pending result
 * of the first. Events reach Flutter as JSON through ZenvivoNfcPlugin: status 1 means card read,
 * 0 card removed, -1 closed, and 9 a log line.
 */
public class Acrr122tUtil {
  private static boolean connectError = false;

  private static Reader mReader;
  /**
   * These spinners and adapters are not attached to any layout here; they only hold the supported
   * reader names and the opened reader's slot numbers.
   */
  private static Spinner mReaderSpinner;

  private static Spinner mSlotSpinner;

  private static ArrayAdapter<String> mReaderAdapter;
  private static ArrayAdapter<String> mSlotAdapter;
  private static Context mcontext = null;
  private static final String TAG = "Acrr122tUtil";
  private static final String ACTION_USB_PERMISSION =
      "com.android.example.USB_PERMISSION";
  /**
   * Rebuilt on every connectDevice; if creating it throws, the value from the previous call, or
   * null, is kept.
   */
  private static PendingIntent mPermissionIntent;
  private static UsbManager mManager;

  /**
   * A response counts as successful only when its last two bytes equal SW1_OK and SW2_OK.
   */
  private static final int SW1_OK = 0x90;

  private static final int SW2_OK = 0x00;

  /**
   * Answered once by OpenTask, or by ConnectDeviceSuccessTask while isFirst is still true.
   */
  private static MethodChannel.Result connectResult;
  /**
   * 1 selects the looped text read in DecodeCardTask, and any other value selects the single hex
   * read; it is read when each decode starts.
   */
  private static int _cardType = 0;
  /**
   * Starts true. OpenTask, ExitCardTask and ConnectDeviceSuccessTask set it to false, so the
   * connect result is answered at most once through the state-change path.
   */
  private static boolean isFirst = true;

  public static void connectDevice(
      Context context, MethodChannel.Result result, int cardType
  ) {
    // The receiver registered by an earlier connectDevice is dropped, so each broadcast is heard
    // once. A destroyed context has dropped it already.
    if (mcontext != null) {
      try {
        mcontext.unregisterReceiver(mReceiver);
      } catch (IllegalArgumentException e) {
      }
    }
    mcontext = context;
    connectResult = result;
    mManager = (UsbManager) mcontext.getSystemService(Context.USB_SERVICE);
    mReader = new Reader(mManager);
    _cardType = cardType;

    mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {

      @Override
      public void onStateChange(int slotNum, int prevState, int currState) {
        // Out-of-range states are treated as Unknown before the state number is used as an index
        // into stateStrings.
        if (currState < Reader.CARD_UNKNOWN ||
            currState > Reader.CARD_SPECIFIC) {
          currState = Reader.CARD_UNKNOWN;
        }

        // DecodeCardTask and ExitCardTask run through AsyncTask's default serial executor, so a
        // read and a removal event are handled in arrival order.
        if (stateStrings[currState].equals("Present")) {
          sendLog(getUTCDate() + "  DecodeCard_Start \n");
          new DecodeCardTask().execute(result);
        } else if (stateStrings[currState].equals("Absent")) {
          sendLog(getUTCDate() + "  ExitCard_Start \n");
          new ExitCardTask().execute(result);
        } else {
          // Any state other than Present or Absent answers the connect result with true, unless
          // OpenTask has answered it already.
          new ConnectDeviceSuccessTask().execute(result);
        }
      }
    });
    try {
      // On API 31 and above the intent must be mutable, because the USB service adds the device
      // and grant extras to it. On API 34 and above the intent is also made explicit to this
      // package.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(mcontext.getPackageName());
        mPermissionIntent = PendingIntent.getBroadcast(mcontext, 0, intent, PendingIntent.FLAG_MUTABLE);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        mPermissionIntent = PendingIntent.getBroadcast(mcontext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
      } else {
        mPermissionIntent = PendingIntent.getBroadcast(mcontext, 0, new Intent(ACTION_USB_PERMISSION), 0);
      }
    } catch (Exception e) {

    }

    // A single receiver handles both the permission answer and the unplugging of a reader.
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      mcontext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      mcontext.registerReceiver(mReceiver, filter);
    }

    mReaderAdapter = new ArrayAdapter<String>(mcontext, android.R.layout.simple_spinner_item);

    for (UsbDevice device : mManager.getDeviceList().values()) {
      if (mReader.isSupported(device)) {
        mReaderAdapter.add(device.getDeviceName());
      }
    }

    mReaderSpinner = new Spinner(mcontext);
    mReaderSpinner.setAdapter(mReaderAdapter);
    mSlotAdapter = new ArrayAdapter<String>(mcontext, android.R.layout.simple_spinner_item);
    mSlotSpinner = new Spinner(mcontext);
    mSlotSpinner.setAdapter(mSlotAdapter);

    // Clearing first means each supported device appears once after the list is refilled.
    mReaderAdapter.clear();

    for (UsbDevice device : mManager.getDeviceList().values()) {
      if (mReader.isSupported(device)) {
        mReaderAdapter.add(device.getDeviceName());
      }
    }

    // Permission is requested only when the spinner reports a selected name that matches an
    // attached device; otherwise no request is made, and OpenTask never runs.
    String readerName = (String) mReaderSpinner.getSelectedItem();
    if (readerName != null) {
      for (UsbDevice device : mManager.getDeviceList().values()) {
        if (readerName.equals(device.getDeviceName())) {
          // The answer comes back asynchronously as an ACTION_USB_PERMISSION broadcast to
          // mReceiver.
          mManager.requestPermission(device, mPermissionIntent);
          break;
        }
      }
    }
  }

  public static void changeCardType(
      MethodChannel.Result result, int cardType
  ) {
    // Only the stored type changes. A decode already running keeps the type it read when it
    // started.
    _cardType = cardType;
    result.success(true);
  }

  public static void closeDevice(MethodChannel.Result result) {
    // The reader is closed on a background thread; the result is answered afterwards on the main
    // thread.
    new CloseTask().execute(result);
  }

  /**
   * Indexed by the reader's state number, so the names must stay in this order.
   */
  private static final String[] stateStrings = {
      "Unknown", "Absent", "Present", "Swallowed", "Powered", "Negotiable",
      "Specific"};
  /**
   * Runs on the main thread of the context it was registered with. It shares the static reader,
   * manager and adapters with connectDevice.
   */
  private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (ACTION_USB_PERMISSION.equals(action)) {
        // 授予或拒绝权限都是该广播的意图。
        synchronized (this) {
          UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

          // The grant flag defaults to false, so a broadcast without the extra is treated as a
          // denial and opens nothing.
          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            if (usbDevice != null) {
              // 权限授予成功时打开 Reader。
              new OpenTask().execute(usbDevice);
            }
          }
        }
      } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        synchronized (this) {
          // The reader list is rebuilt from the devices that remain attached.
          mReaderAdapter.clear();
          for (UsbDevice device : mManager.getDeviceList().values()) {
            if (mReader.isSupported(device)) {
              mReaderAdapter.add(device.getDeviceName());
            }
          }

          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          // Only unplugging the device the reader has open closes it. CloseTask runs without a
          // result, so it answers no call and only sends status -1.
          if (device != null && device.equals(mReader.getDevice()))
          {
            mSlotAdapter.clear();
            new CloseTask().execute();
          }
        }
      }
    }
  };

  private static class OpenTask extends AsyncTask<UsbDevice, Void, Boolean> {

    @Override
    protected Boolean doInBackground(UsbDevice... params) {
      boolean result = false;
      try {
        // Any exception from open, such as a device that cannot be opened, leaves the result
        // false.
        mReader.open(params[0]);
        result = true;
      } catch (Exception e) {

      }

      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Cleared before answering, so a state change that arrives later does not answer
      // connectResult a second time.
      isFirst = false;
      if (!result) {
        connectResult.success(false);
        return;
      }
      // The slot list is refilled from the opened reader, for example "0" alone when getNumSlots
      // returns 1.
      int slotNum = mReader.getNumSlots();
      mSlotAdapter.clear();
      for (int i = 0; i < slotNum; i++) {
        mSlotAdapter.add(Integer.toString(i));
      }

      connectResult.success(true);

    }
  }

  private static class ExitCardTask extends AsyncTask<MethodChannel.Result, Void, MethodChannel.Result> {
    @Override
    protected MethodChannel.Result doInBackground(MethodChannel.Result... results) {
      return results[0];
    }
    @Override
    protected void onPostExecute(MethodChannel.Result result) {
      // Passes through doInBackground only so that the status-0 event is built and sent on the
      // main thread.
      isFirst = false;
      HashMap<String, Object> obj = new HashMap<>();
      obj.put("status", 0);

      Gson gson = new Gson();
      String str = gson.toJson(obj);
      sendLog(getUTCDate() + "  ExitCard_End \n");
      ZenvivoNfcPlugin.onBarcodeScanReceiver(str);
    }
  }

  private static class DecodeCardTask extends AsyncTask<MethodChannel.Result, Void, HashMap> {

    @Override
    protected HashMap doInBackground(MethodChannel.Result... results) {
      String cardData = "";
      if (_cardType == 1) {
        StringBuilder rfidNumber = new StringBuilder();
        // Sends the same five-byte command 36 times, once for each i from 4 through 39, with i as
        // the fourth byte, and appends the text of each reply.
        for (int i = 4; i < 40; i++) {
          try {
            byte[] buffer = new byte[100];
            byte[] command = {(byte) 0xFF, (byte) 0xB0, (byte) 0x00, (byte) i,
                (byte) 0x04};

            // 重置并准备卡进行通信。
            mReader.power(0, Reader.CARD_WARM_RESET);
            // The card is warm-reset and the protocol is set again before every transmit, not once
            // per read.
            mReader.setProtocol(0, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);

            // 向卡发送命令并接收响应。
            int responseLength = mReader.transmit(0, command, command.length, buffer, buffer.length);

            // 截取实际接收到的响应数据。
            byte[] responseData = copyBytes(buffer, responseLength);

            // A reply shorter than two bytes throws here, and the catch below ends the loop while
            // keeping the text gathered so far.
            byte sw1 = responseData[responseLength - 2];
            byte sw2 = responseData[responseLength - 1];
            if (sw1 == (byte) SW1_OK && sw2 == (byte) SW2_OK) {
              for (int j = 0; j < responseLength - 2; j++) {
                byte value = responseData[j];
                // A zero byte ends the text of this reply only; the outer loop still goes on to
                // the next i.
                if (value == 0x00) {
                  break;
                }
                // Each byte is decoded on its own, so ASCII bytes map to the same character and
                // any byte above 0x7F becomes the Unicode replacement character.
                rfidNumber.append(new String(new byte[]{value}, StandardCharsets.UTF_8));
              }
            } else {
              // A reply with a failing status discards all text gathered so far, so the card
              // number ends up empty.
              rfidNumber = new StringBuilder();
              break;
            }
          } catch (Exception e) {
            // On an exception the loop stops, but the text already gathered is kept.
            Log.e(TAG, e.toString());
            break;
          }
        }
        cardData = rfidNumber.toString();
        Log.e(TAG, "RFID卡号为:" + cardData);
      } else {
        try {
          // 读取Easycard中的数据
          byte[] buffer = new byte[1000];
          // An exception or a failing status leaves cardData empty, so onPostExecute sends no
          // event for this card.
          byte[] command = {(byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00};
          mReader.power(0, Reader.CARD_WARM_RESET);
          mReader.setProtocol(0, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
          int responseLength = mReader.transmit(0, command, command.length, buffer, buffer.length);
          byte[] responseData = copyBytes(buffer, responseLength);
          byte sw1 = responseData[responseLength - 2];
          byte sw2 = responseData[responseLength - 1];
          if (sw1 == (byte) SW1_OK && sw2 == (byte) SW2_OK) {
            // The two status bytes are dropped, and only the data part is turned into hex.
            byte[] resbyte = copyBytes(responseData, responseLength - 2);
            cardData = bytesToHexString(resbyte);
            Log.i(TAG, "获取easy card数据成功，卡号为:" + cardData);
          }
        } catch (Exception e) {
        }
      }
      HashMap<String, Object> object = new HashMap<>();
      object.put("MethodChannel_result", results[0]);
      object.put("result", cardData);
      return object;
    }

    /**
     * Returns the first length bytes of data and pads with zeros when length is larger than data.
     * A negative length throws NegativeArraySizeException.
     */
    private byte[] copyBytes(byte[] data, int length) {
      byte[] newData = new byte[length];
      for (int i = 0; i < length; i++) {
        if (i >= data.length) {
          newData[i] = 0;
        } else {
          newData[i] = data[i];
        }
      }
      return newData;
    }
    /**
     * Writes two lowercase hex digits for each byte, so the bytes 0x0A and 0xFF give "0aff".
     */
    private static String bytesToHexString(byte[] byteArray) {
      StringBuilder stringBuilder = new StringBuilder();
      for (byte b : byteArray) {
        stringBuilder.append(String.format("%02x", b));
      }
      return stringBuilder.toString();
    }


    @Override
    protected void onPostExecute(HashMap hashMap) {
      // Only a non-empty card number is sent as status 1. A failed read sends only the
      // DecodeCard_Start log line.
      if (hashMap.get("result").toString().isEmpty() == false) {
        String res = String.valueOf(hashMap.get("result"));
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("status", 1);
        obj.put("result", res);
        Gson gson = new Gson();
        String str = gson.toJson(obj);
        sendLog(getUTCDate() + "  DecodeCard_End : " + res + "\n");
        ZenvivoNfcPlugin.onBarcodeScanReceiver(str);
      }
    }

  }

  private static class ConnectDeviceSuccessTask extends AsyncTask<MethodChannel.Result, Void, MethodChannel.Result> {
    @Override
    protected MethodChannel.Result doInBackground(MethodChannel.Result... results) {
      return results[0];
    }
    @Override
    protected void onPostExecute(MethodChannel.Result result) {
      // Answers true only if neither OpenTask nor a card event has run since the class was loaded.
      if (isFirst) {
        result.success(true);
      }
      isFirst = false;
    }
  }

  /**
   * Closes the reader in the background, answers closeDevice with true and then sends status -1,
   * even if no reader was ever opened.
   */
  private static class CloseTask extends AsyncTask<MethodChannel.Result, Void, MethodChannel.Result> {
    @Override
    protected MethodChannel.Result doInBackground(MethodChannel.Result... results) {
      if (mReader != null) {
        mReader.close();
      }
      // The detach path in mReceiver calls execute with no arguments, so the result here is null
      // and no call is answered.
      return results.length > 0 ? results[0] : null;
    }
    @Override
    protected void onPostExecute(MethodChannel.Result result) {
      if (result != null) {
        result.success(true);
      }
      HashMap<String, Object> obj = new HashMap<>();
      obj.put("status", -1);

      Gson gson = new Gson();
      String str = gson.toJson(obj);
      // Posting through the main looper queues the event after any log lines that were already
      // posted.
      new Handler(Looper.getMainLooper()).post(() -> ZenvivoNfcPlugin.onBarcodeScanReceiver(str));
    }
  }

  /**
   * Log lines reach Flutter as status-9 events. Posting to the main looper lets the state listener
   * and background tasks call this from any thread.
   */
  private static void sendLog(String text) {
    HashMap<String, Object> log = new HashMap<>();
    log.put("status", 9);
    log.put("result", text);
    Gson gson = new Gson();
    String str = gson.toJson(log);
    new Handler(Looper.getMainLooper()).post(() -> ZenvivoNfcPlugin.onBarcodeScanReceiver(str));
  }

  public static String getUTCDate() {
    Date date = new Date();
    String str = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
    // Formats the current time in the device's default time zone and inserts a colon into the
    // offset, so an offset written as "+0800" becomes "+08:00".
    return str.substring(0, str.length() - 2) + ":" + str.substring(str.length() - 2);
  }
}
