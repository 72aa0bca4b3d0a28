// Stand-in for ACS's smart card reader driver (com.acs.smartcard, shipped by ACS as a jar; no
// registry serves it). It drives an ACS USB reader (vendor id 0x072F) through UsbManager. Here the
// reader has one slot, and a card is put on it or taken off by present(), called by the start's
// console (`card IDHEX [TEXT]`, `card none`) or a test; only these changes reach the state
// listeners of open readers. The card is a plain tag: its id, and 40 blocks of 4 bytes holding its
// text from block 4 on, zero-padded. transmit answers "get id" (FF CA 00 00 00) and "read block N"
// (FF B0 00 N 04) from the card, each followed by 90 00, else an error status word.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reader {
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_SWALLOWED = 3;
    public static final int CARD_POWERED = 4;
    public static final int CARD_NEGOTIABLE = 5;
    public static final int CARD_SPECIFIC = 6;
    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;
    private static final int VENDOR_ACS = 0x072F;
    private static final int BLOCKS = 40;
    private static final int TEXT_BLOCK = 4;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private static final List<Reader> opened = new CopyOnWriteArrayList<>();
    /** The card on the reader: its id, then its blocks; null when there is none. */
    private static volatile byte[][] card;

    private final UsbManager manager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private OnStateChangeListener listener;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    /**
     * Puts a card with this id (hex) and text on the reader, replacing the one there, or takes it
     * off when idHex is null; the listeners of open readers hear the change.
     */
    public static void present(String idHex, String text) {
        byte[][] next = idHex == null ? null : tag(idHex, text == null ? "" : text);
        if (card != null && next != null) {
            present(null, null);
        }
        int prev = card == null ? CARD_ABSENT : CARD_PRESENT;
        card = next;
        int curr = card == null ? CARD_ABSENT : CARD_PRESENT;
        for (Reader reader : opened) {
            if (reader.listener != null && prev != curr) {
                reader.listener.onStateChange(0, prev, curr);
            }
        }
    }

    private static byte[][] tag(String idHex, String text) {
        byte[] id = new byte[idHex.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(idHex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (id.length == 0 || bytes.length > (BLOCKS - TEXT_BLOCK) * 4) {
            throw new IllegalArgumentException("no id, or text longer than the card");
        }
        byte[] memory = new byte[BLOCKS * 4];
        System.arraycopy(bytes, 0, memory, TEXT_BLOCK * 4, bytes.length);
        return new byte[][] {id, memory};
    }

    public boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == VENDOR_ACS;
    }

    public void open(UsbDevice device) {
        if (!isSupported(device)) {
            throw new IllegalArgumentException("not an ACS reader");
        }
        if (!manager.hasPermission(device)) {
            throw new SecurityException("no permission for " + device.getDeviceName());
        }
        close();
        connection = manager.openDevice(device);
        if (connection == null) {
            throw new IllegalStateException("cannot open " + device.getDeviceName());
        }
        this.device = device;
        opened.add(this);
    }

    public void close() {
        opened.remove(this);
        if (connection != null) {
            connection.close();
        }
        connection = null;
        device = null;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public int getNumSlots() {
        return device == null ? 0 : 1;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /** Powers the card in the slot and returns its answer to reset (T=1, no historical bytes). */
    public byte[] power(int slotNum, int action) {
        slot(slotNum);
        if (card == null) {
            throw new IllegalStateException("no card");
        }
        return new byte[] {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    }

    public int setProtocol(int slotNum, int preferredProtocols) {
        slot(slotNum);
        return (preferredProtocols & PROTOCOL_T1) != 0 ? PROTOCOL_T1 : preferredProtocols & PROTOCOL_T0;
    }

    public int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer,
            int recvBufferLength) {
        slot(slotNum);
        byte[][] c = card;
        byte[] cmd = Arrays.copyOf(sendBuffer, sendBufferLength);
        byte[] data = null;
        int sw = 0x6A82; // no such file or block
        if (c == null) {
            sw = 0x6F00; // no card to answer
        } else if (cmd.length == 5 && (cmd[0] & 0xFF) == 0xFF && (cmd[1] & 0xFF) == 0xCA
                && cmd[2] == 0 && cmd[3] == 0) {
            data = c[0];
        } else if (cmd.length == 5 && (cmd[0] & 0xFF) == 0xFF && (cmd[1] & 0xFF) == 0xB0
                && cmd[2] == 0 && (cmd[3] & 0xFF) < BLOCKS && cmd[4] == 4) {
            data = Arrays.copyOfRange(c[1], (cmd[3] & 0xFF) * 4, (cmd[3] & 0xFF) * 4 + 4);
        }
        if (data == null) {
            data = new byte[0];
        } else {
            sw = 0x9000;
        }
        if (data.length + 2 > recvBufferLength) {
            throw new IllegalArgumentException("receive buffer too small");
        }
        System.arraycopy(data, 0, recvBuffer, 0, data.length);
        recvBuffer[data.length] = (byte) (sw >> 8);
        recvBuffer[data.length + 1] = (byte) sw;
        return data.length + 2;
    }

    private void slot(int slotNum) {
        if (device == null || slotNum != 0) {
            throw new IllegalStateException("reader not open, or no slot " + slotNum);
        }
    }
}
