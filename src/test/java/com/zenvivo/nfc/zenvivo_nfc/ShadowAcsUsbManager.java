package com.zenvivo.nfc.zenvivo_nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Robolectric's USB shadow (registered in robolectric.properties), where an ACS reader can be
 * plugged in. A permission request is answered at once with the permission the shadow holds, as
 * the user's answer in Android's dialog.
 */
@Implements(UsbManager.class)
public class ShadowAcsUsbManager extends ShadowUsbManager {

  /** Plugs in an ACS reader (USB vendor id 0x072F) with the given permission. */
  public static UsbDevice plugIn(Context context, boolean permission) {
    Parcel p = Parcel.obtain();
    p.writeString("/dev/bus/usb/001/002");
    for (int value : new int[] {0x072F, 0x2200, 0, 0, 0}) p.writeInt(value);
    p.writeString("ACS");
    p.writeString("ACR122U");
    p.writeString("2.14");
    p.writeStrongBinder(new Binder());
    p.writeParcelableArray(new UsbConfiguration[0], 0);
    for (int i = 0; i < 5; i++) p.writeInt(0);
    p.setDataPosition(0);
    UsbDevice device = UsbDevice.CREATOR.createFromParcel(p);
    p.recycle();
    shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
    return device;
  }

  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
    pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
        .putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device)));
  }
}
