/*
 * Robolectric tests for both Bluetooth channels, flutter.io/bluetooth and dw_bluetooth, sent
 * through the same Console. start pairs the ZQ520 device before each test. Lines that the printer
 * receives come back from the "printed" command. Adapter state answers are numeric strings, read
 * after enable requests are answered through "result 8807". Timed disconnects advance with "wait",
 * and "grant" answers pending permission requests.
 */
package com.drarenor.mobile.bluetooth_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.drarenor.athena.atn.alibaba.Console;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.Collections;

/** Both Bluetooth printing plugins from the Dart side; paired devices play the printers. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
  /**
   * Each prefix ends in a space, so a method name can follow it directly.
   */
  private static final String BT = "flutter.io/bluetooth ", DW = "dw_bluetooth ", EV = "event dw_bluetooth_event ";
  private static final String ZQ = "00:11:22:33:44:55";
  private Console console;

  @Before
  public void start() throws Exception {
    console = new Console(line -> { });
    // Every test starts with this one device paired. Pairings made later in a test, such as the
    // 1028 headset, are not reported as printers.
    console.run("pair " + ZQ + " 1536 ZQ520");
  }

  /**
   * The whole output list must match; passing no printed lines means the command must print
   * nothing.
   */
  private void expect(String line, String... printed) throws Exception {
    assertEquals(Arrays.asList(printed), console.run(line));
  }

  @Test
  public void adapterStateAndEnabling() throws Exception {
    expect("call " + BT + "getPlatformVersion", "reply " + BT + "getPlatformVersion \"Android 15\"");
    expect("call " + DW + "getPlatformVersion", "reply " + DW + "getPlatformVersion \"Android 15\"");
    expect("call " + BT + "getBlueTooth", "reply " + BT + "getBlueTooth \"4\"");
    // openBlueTooth prints nothing until request 8807 gets its result.
    expect("call " + BT + "openBlueTooth");
    expect("call " + BT + "getBlueTooth", "reply " + BT + "getBlueTooth \"4\"");
    // Result 0 answers "4", while result -1 answers "1", after which the state reads "3".
    expect("result 8807 0", "reply " + BT + "openBlueTooth \"4\"");
    expect("call " + BT + "openBlueTooth");
    expect("result 8807 -1", "reply " + BT + "openBlueTooth \"1\"");
    expect("call " + BT + "getBlueTooth", "reply " + BT + "getBlueTooth \"3\"");
    expect("call " + DW + "checkBluetoothStatus", "reply " + DW + "checkBluetoothStatus true");
    // With no adapter support, openBlueTooth fails at once with code 2 and the state reads "2".
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    expect("call " + BT + "openBlueTooth", "error " + BT + "openBlueTooth 2 null");
    expect("call " + BT + "getBlueTooth", "reply " + BT + "getBlueTooth \"2\"");
  }

  @Test
  public void devicesAndZebraPrint() throws Exception {
    console.run("pair 66:77:88:99:AA:BB 1028 Headset");
    // Only the ZQ520 is listed, as a JSON string, while getAllDevices still includes the headset.
    expect("call " + BT + "getPrinterDevices",
        "reply " + BT + "getPrinterDevices \"[{\\\"address\\\":\\\"" + ZQ + "\\\",\\\"deviceName\\\":\\\"ZQ520\\\"}]\"");
    assertTrue(console.run("call " + BT + "getAllDevices").get(0).contains("Headset"));
    console.run("listen flutter_plugin_event");
    String print = "call " + BT + "zebraPrint {\"printerAddress\":\"" + ZQ + "\",\"printContent\":";
    expect(print + "\"^XA^FDHi^XZ\"}", "event flutter_plugin_event true");
    expect(print + "\"2\"}", "event flutter_plugin_event true");
    // Both prints went over one connection, so the printer received "^XA^FDHi^XZ" followed by "2".
    expect("printed", "printed \"^XA^FDHi^XZ2\"");
    // A 500 ms disconnect leaves the link up until "wait 500" passes.
    expect("call " + BT + "disConnect {\"delayTime\":500}");
    expect("call " + BT + "isConnected", "reply " + BT + "isConnected true");
    expect("wait 500");
    expect("call " + BT + "isConnected", "reply " + BT + "isConnected false");
    // An unknown address gives a false event.
    expect("call " + BT + "zebraPrint {\"printerAddress\":\"nowhere\"}", "event flutter_plugin_event false");
    expect(print + "\"3\"}", "event flutter_plugin_event true");
    // Only "3" shows, without the earlier content.
    expect("printed", "printed \"3\"");
  }

  @Test
  public void dwConnectPrintAndDisconnect() throws Exception {
    console.run("listen dw_bluetooth_event");
    // An empty address gives connectResult false with an empty mac.
    expect("call " + DW + "connect \"\"", EV + "{\"type\":\"connectResult\",\"value\":false,\"mac\":\"\"}");
    expect("call " + DW + "connect \"" + ZQ + "\"", EV + "{\"type\":\"connectResult\",\"value\":true,\"mac\":\"" + ZQ + "\"}");
    expect("call " + DW + "connectStatus", "reply " + DW + "connectStatus true");
    String end = EV + "{\"type\":\"printerEnd\",\"value\":true}";
    expect("call " + DW + "printString \"hi\"", end);
    String many = String.join("", Collections.nCopies(2500, "A"));
    // Flag 2 is Base64.NO_WRAP, so the 2500-byte payload is one unbroken string.
    expect("call " + DW + "printBytes \"base64:" + android.util.Base64.encodeToString(many.getBytes(), 2) + "\"", end);
    // The printer gets " hi" with a leading space, then the 2500 As.
    expect("printed", "printed \" hi" + many + "\"");
    expect("call " + DW + "disConnect", "reply " + DW + "disConnect true");
    expect("call " + DW + "connectStatus", "reply " + DW + "connectStatus false");
    expect("call " + DW + "connect \"" + ZQ + "\"", EV + "{\"type\":\"connectResult\",\"value\":true,\"mac\":\"" + ZQ + "\"}");
    expect("call " + DW + "printString \"again\"", end);
    expect("printed", "printed \"again\"");
  }

  @Test
  public void dwListAfterPermissionsThenScan() throws Exception {
    console.run("listen dw_bluetooth_event");
    // The list call waits for the permission answer before printing anything.
    expect("call " + DW + "getBluetoothList");
    // Without BLUETOOTH_CONNECT the grant still fails the call with permission_denied.
    expect("grant android.permission.BLUETOOTH android.permission.ACCESS_FINE_LOCATION android.permission.BLUETOOTH_SCAN",
        "error " + DW + "getBluetoothList permission_denied Bluetooth permissions denied");
    expect("call " + DW + "getBluetoothList");
    // Paired devices are listed with type 0.
    expect("grant android.permission.BLUETOOTH_CONNECT",
        "reply " + DW + "getBluetoothList [{\"address\":\"" + ZQ + "\",\"name\":\"ZQ520\",\"type\":0}]");
    // A device paired during the scan first sends connectStatus true, then ScanDevice with its
    // details.
    expect("pair 66:77:88:99:AA:BB 1536 Other", EV + "{\"type\":\"connectStatus\",\"value\":true}",
        EV + "{\"type\":\"ScanDevice\",\"value\":{\"address\":\"66:77:88:99:AA:BB\",\"name\":\"Other\",\"type\":0}}");
    expect("call " + DW + "stopScan", "reply " + DW + "stopScan true");
    // stopScan still answers true after BLUETOOTH_SCAN is denied.
    shadowOf(console.activity.getApplication()).denyPermissions("android.permission.BLUETOOTH_SCAN");
    expect("call " + DW + "stopScan", "reply " + DW + "stopScan true");
  }
}
