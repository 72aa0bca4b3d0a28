package com.drarenor.mobile.bluetooth_print;

import static org.junit.Assert.assertEquals;

import com.drarenor.athena.atn.alibaba.Console;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Both Bluetooth printing plugins from the Dart side; paired devices play the printers. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
  private static final String BT = "flutter.io/bluetooth ";
  private static final String DW = "dw_bluetooth ";
  private Console console;

  @Before
  public void start() {
    console = new Console(line -> { });
  }

  private void expect(String line, String... printed) throws Exception {
    assertEquals(Arrays.asList(printed), console.run(line));
  }

  @Test
  public void adapterStateAndEnabling() throws Exception {
    expect("call " + BT + "getPlatformVersion", "reply " + BT + "getPlatformVersion \"Android 15\"");
    expect("call " + DW + "getPlatformVersion", "reply " + DW + "getPlatformVersion \"Android 15\"");
    expect("call " + BT + "getBlueTooth", "reply " + BT + "getBlueTooth \"4\"");
    expect("call " + DW + "checkBluetoothStatus", "reply " + DW + "checkBluetoothStatus false");
    expect("call " + BT + "openBlueTooth");
    expect("result 8807 0", "reply " + BT + "openBlueTooth \"4\"");
    expect("call " + BT + "openBlueTooth");
    expect("result 8807 -1", "reply " + BT + "openBlueTooth \"1\"");
    expect("call " + BT + "getBlueTooth", "reply " + BT + "getBlueTooth \"3\"");
    expect("call " + DW + "checkBluetoothStatus", "reply " + DW + "checkBluetoothStatus true");
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    expect("call " + BT + "openBlueTooth", "error " + BT + "openBlueTooth 2 null");
    expect("call " + BT + "getBlueTooth", "reply " + BT + "getBlueTooth \"2\"");
  }

  @Test
  public void devicesAndZebraPrint() throws Exception {
    console.run("pair 00:11:22:33:44:55 1536 ZQ520 Printer");
    console.run("pair 66:77:88:99:AA:BB 1028 Headset");
    expect("call " + BT + "getPrinterDevices",
        "reply " + BT + "getPrinterDevices \"[{\\\"address\\\":\\\"00:11:22:33:44:55\\\",\\\"deviceName\\\":\\\"ZQ520 Printer\\\"}]\"");
    assertEquals(1, console.run("call " + BT + "getAllDevices").get(0).split("Headset").length - 1);
    console.run("listen flutter_plugin_event");
    expect("call " + BT + "isConnected", "reply " + BT + "isConnected false");
    expect("call " + BT + "zebraPrint {\"printerAddress\":\"00:11:22:33:44:55\",\"printContent\":\"^XA^FDHi^XZ\"}",
        "event flutter_plugin_event true");
    expect("call " + BT + "zebraPrint {\"printerAddress\":\"00:11:22:33:44:55\",\"printContent\":\"2\"}",
        "event flutter_plugin_event true");
    expect("printed", "printed \"^XA^FDHi^XZ2\"");
    expect("call " + BT + "disConnect {\"delayTime\":500}");
    expect("call " + BT + "isConnected", "reply " + BT + "isConnected true");
    expect("wait 500");
    expect("call " + BT + "isConnected", "reply " + BT + "isConnected false");
    expect("call " + BT + "zebraPrint {\"printerAddress\":\"nowhere\",\"printContent\":\"x\"}",
        "event flutter_plugin_event false");
  }

  @Test
  public void dwConnectPrintAndDisconnect() throws Exception {
    console.run("pair 00:11:22:33:44:55 1536 ZQ520");
    console.run("listen dw_bluetooth_event");
    expect("call " + DW + "connect \"\"", "event dw_bluetooth_event {\"type\":\"connectResult\",\"value\":false,\"mac\":\"\"}");
    expect("call " + DW + "connect \"00:11:22:33:44:55\"",
        "event dw_bluetooth_event {\"type\":\"connectResult\",\"value\":true,\"mac\":\"00:11:22:33:44:55\"}");
    expect("call " + DW + "connectStatus", "reply " + DW + "connectStatus true");
    String end = "event dw_bluetooth_event {\"type\":\"printerEnd\",\"value\":true}";
    expect("call " + DW + "printString \"hi\"", end);
    String many = String.join("", Collections.nCopies(2500, "A"));
    expect("call " + DW + "printBytes \"base64:" + android.util.Base64.encodeToString(many.getBytes(), 2) + "\"", end);
    expect("printed", "printed \" hi" + many + "\"");
    expect("call " + DW + "disConnect", "reply " + DW + "disConnect true");
    expect("call " + DW + "connectStatus", "reply " + DW + "connectStatus false");
  }

  @Test
  public void dwListAfterPermissionsThenScan() throws Exception {
    console.run("pair 00:11:22:33:44:55 1536 ZQ520");
    console.run("listen dw_bluetooth_event");
    expect("call " + DW + "getBluetoothList");
    expect("grant android.permission.BLUETOOTH android.permission.ACCESS_FINE_LOCATION android.permission.BLUETOOTH_SCAN",
        "reply " + DW + "getBluetoothList [{\"address\":\"00:11:22:33:44:55\",\"name\":\"ZQ520\",\"type\":0}]");
    expect("pair 66:77:88:99:AA:BB 1536 Other", "event dw_bluetooth_event {\"type\":\"connectStatus\",\"value\":true}",
        "event dw_bluetooth_event {\"type\":\"ScanDevice\",\"value\":{\"address\":\"66:77:88:99:AA:BB\",\"name\":\"Other\",\"type\":0}}");
    expect("call " + DW + "stopScan", "reply " + DW + "stopScan true");
  }
}
