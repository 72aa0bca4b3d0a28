/*
 * Drives the app under Robolectric as a console that takes one line at a time. exec turns each
 * line's first word into an action on the Dart executor, the platform shadows or the topmost
 * screen. run then settles the main looper and returns what was printed meanwhile. A stack of
 * Screens tracks activities the app starts inside itself: settle opens them and, when the top one
 * finishes, passes its result to the one below. Static state (barcodeFrame, barcodeUntil, PRINTED,
 * Places.known) is shared with the nested shadow classes that answer geocoding, Bluetooth sockets
 * and photos.
 */
package com.drarenor.athena.atn.alibaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import com.acs.smartcard.Reader;
import com.zenvivo.nfc.zenvivo_nfc.ShadowAcsUsbManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The start: launches MainActivity under Robolectric with the Flutter stand-in, and plays the Dart
 * side, one line in at a time (see README). Tests drive the app through it the same way.
 */
public class Console {

  /** A started screen and the request code its caller waits on. */
  private static final class Screen {
    final ActivityController<? extends Activity> controller;
    /**
     * -1 for MainActivity, which no screen waits on.
     */
    final int requestCode;

    Screen(ActivityController<? extends Activity> controller, int requestCode) {
      this.controller = controller;
      this.requestCode = requestCode;
    }
  }

  public final MainActivity activity;
  /**
   * The top of the deque is the visible screen. MainActivity sits at the bottom and is removed
   * only by finish.
   */
  private final Deque<Screen> screens = new ArrayDeque<>();
  /**
   * Channels opened by a listen line; receive treats event, eventError and end as stream traffic
   * only on these.
   */
  private final Set<String> listening = new HashSet<>();
  /**
   * Holds only the current run's output; run clears it first.
   */
  private final List<String> printed = new ArrayList<>();
  private final Consumer<String> printer;
  /**
   * The last permission request already answered, so a second grant without a new request delivers
   * no duplicate result.
   */
  private ShadowActivity.PermissionsRequest answered;
  /**
   * TextureViews that have already been given a surface, so each gets onSurfaceTextureAvailable
   * once.
   */
  private final Set<TextureView> shownTextures = new HashSet<>();
  /** The NV21 preview frame the camera sees while a `barcode` line settles, or null. */
  private static byte[] barcodeFrame;
  /** The main looper's time until which the camera sees it: half a second, so a scanner sees it once. */
  private static long barcodeUntil;
  /** What the printers received since the last `printed`, from every socket. */
  private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

  public Console(Consumer<String> printer) {
    this.printer = printer;
    // setup takes MainActivity through create, start and resume before anything else is done.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    screens.push(new Screen(controller, -1));
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // Registers one back-facing camera under id 0, so the app finds a camera to open.
    ShadowCamera.addCameraInfo(0, back);
    // The speaker: a WAV sound from a file descriptor (a raw resource) plays as long as its header says.
    DataSource.setFileDescriptorTransform((fd, offset) -> {
      String key = fd + "@" + offset;
      int millis = wavMillis(fd, offset);
      // Only sounds with a recognised WAV header get a duration registered; for any other file
      // wavMillis returns -1 and nothing is added.
      if (millis >= 0) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(millis, 0));
      return key;
    });
    // Everything native code sends toward Dart arrives at receive.
    engine().getDartExecutor().setDartSide(this::receive);
    ShadowAcsUsbManager.plugIn(activity, true);
    // The device's speech recognizer, installed and chosen as the default.
    ComponentName recognizer = new ComponentName("com.android.speech", "com.android.speech.RecognitionService");
    shadowOf(activity.getPackageManager()).addServiceIfNotPresent(recognizer);
    shadowOf(activity.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    Settings.Secure.putString(activity.getContentResolver(), "voice_recognition_service", recognizer.flattenToString());
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    // These fields are static and outlive a Console, so clearing them keeps places and printer
    // bytes from an earlier test out of this one.
    Places.known.clear();
    PRINTED.reset();
  }

  public FlutterEngine engine() {
    return activity.getFlutterEngine();
  }

  public Activity top() {
    return screens.peek().controller.get();
  }

  /** Runs one line and returns what it printed, replies that came in the meantime included. */
  public List<String> run(String line) throws Exception {
    printed.clear();
    exec(line.trim());
    // Settling after the line puts asynchronous replies and events into this run's output.
    settle();
    // A barcode lasts for one line only, even if its half second has not run out.
    barcodeFrame = null;
    return new ArrayList<>(printed);
  }

  private void print(String s) {
    printed.add(s);
    printer.accept(s);
  }

  /** Runs one line without waiting for what it starts. */
  void exec(String line) throws Exception {
    if (line.isEmpty() || line.startsWith("#")) return;
    // Splits into at most four parts, so the last keeps its spaces: call ch m {"a": 1} gives call,
    // ch, m and the JSON text.
    String[] w = line.split(" ", 4);
    switch (w[0]) {
      case "call":
        call(w[1], w[2], w.length > 3 ? parse(w[3]) : null);
        break;
      case "listen":
        listening.add(w[1]);
        // A successful reply to listen itself prints nothing; only an error or notImplemented
        // does.
        engine().getDartExecutor().dispatch(w[1], new MethodCall("listen", null), reply(w[1], "listen", false));
        break;
      case "view": {
        String[] v = line.split(" ", 4);
        PlatformView view = engine().getPlatformViewRegistry()
            .create(v[1], Integer.parseInt(v[2]), v.length > 3 ? parse(v[3]) : null);
        // Prints the view's class name, or null when the registry makes no view.
        print("view " + v[2] + " " + (view == null ? null : view.getView().getClass().getName()));
        break;
      }
      case "dispose":
        engine().getPlatformViewRegistry().dispose(Integer.parseInt(w[1]));
        break;
      case "result": {
        Intent data = w.length > 3 ? extras(w[3]) : null;
        // Saying yes to the system's Bluetooth dialog turns Bluetooth on.
        ShadowActivity.IntentForResult asked = shadowOf(top()).peekNextStartedActivityForResult();
        // Only when the next intent waiting for a result is the Bluetooth enable request and the
        // result code is RESULT_OK.
        if (asked != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.intent.getAction())
            && Integer.parseInt(w[2]) == Activity.RESULT_OK) BluetoothAdapter.getDefaultAdapter().enable();
        // Delivered to the top screen with the given request and result codes and the optional
        // extras.
        shadowOf(top()).callOnActivityResult(Integer.parseInt(w[1]), Integer.parseInt(w[2]), data);
        break;
      }
      case "broadcast": {
        String[] b = line.split(" ", 3);
        // Without JSON an empty intent is sent; the action is always the second word.
        activity.sendBroadcast((b.length > 2 ? extras(b[2]) : new Intent()).setAction(b[1]));
        break;
      }
      case "tap":
        // The id is looked up by resource name in the top screen's package; for example, tap
        // iv_back clicks the view with id iv_back.
        top().findViewById(top().getResources().getIdentifier(w[1], "id", top().getPackageName())).performClick();
        break;
      case "back":
        top().onBackPressed();
        break;
      case "place": {
        Address place = new Address(Locale.getDefault());
        place.setLatitude(Double.parseDouble(w[1]));
        place.setLongitude(Double.parseDouble(w[2]));
        place.setAddressLine(0, w[3]);
        Places.known.add(place);
        break;
      }
      case "heard": {
        Bundle results = new Bundle();
        // substring(6) drops the six characters of "heard ", so the rest of the line becomes one
        // recognised phrase.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(line.substring(6).trim())));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        break;
      }
      case "grant":
        // Any number of permissions, separated by whitespace.
        grant(line.substring(6).trim().split("\\s+"));
        break;
      case "screenshot":
        screenshot(w[1]);
        break;
      case "barcode":
        barcodeFrame = frame(line.substring(7).trim());
        // Visible until 500 ms of main-looper time have passed. For example, a line at 10000 shows
        // frames until 10500.
        barcodeUntil = SystemClock.uptimeMillis() + 500;
        break;
      case "card": {
        String[] c = line.split(" ", 3);
        // "none" passes null; otherwise the second word and the optional rest of the line are
        // passed, with the rest defaulting to an empty string.
        Reader.present(c[1].equals("none") ? null : c[1], c.length > 2 ? c[2] : "");
        break;
      }
      case "pair":
        pair(w[1], Integer.parseInt(w[2]), w.length > 3 ? w[3] : null);
        break;
      case "printed":
        // Locked against socket writes from other threads, so no bytes arrive between printing and
        // resetting.
        synchronized (PRINTED) {
          print("printed " + json(PRINTED.toString()));
          PRINTED.reset();
        }
        break;
      case "wait":
        // Advances the main looper's clock by the given milliseconds, running every task that
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
        break;
      default:
        print("unknown " + line);
    }
  }

  /** An intent whose extras are the JSON object's entries. */
  private static Intent extras(String json) throws JSONException {
    Intent intent = new Intent();
    // The JSON must be an object; an array at the top level fails the cast.
    for (Map.Entry<?, ?> e : ((Map<?, ?>) parse(json)).entrySet()) {
      Object value = e.getValue();
      // Integers and booleans keep their type. Everything else becomes a string through
      // String.valueOf: 1.5 becomes "1.5" and JSON null becomes "null".
      if (value instanceof Integer) intent.putExtra((String) e.getKey(), (Integer) value);
      else if (value instanceof Boolean) intent.putExtra((String) e.getKey(), (Boolean) value);
      else intent.putExtra((String) e.getKey(), String.valueOf(value));
    }
    return intent;
  }

  private void call(String channel, String method, Object args) {
    engine().getDartExecutor().dispatch(channel, new MethodCall(method, args), reply(channel, method, true));
  }

  private MethodChannel.Result reply(String channel, String method, boolean printSuccess) {
    return new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        // listen passes false here, so only call lines print their successes.
        if (printSuccess) print("reply " + channel + " " + method + " " + json(result));
      }

      @Override
      public void error(String code, String message, Object details) {
        print("error " + channel + " " + method + " " + code + " " + message);
      }

      @Override
      public void notImplemented() {
        print("notImplemented " + channel + " " + method);
      }
    };
  }

  /** What native code sends to Dart: events on channels Dart listens on, else method calls. */
  private void receive(String channel, Object message, MethodChannel.Result reply) {
    MethodCall call = (MethodCall) message;
    if (listening.contains(channel) && call.method.equals("event")) {
      print("event " + channel + " " + json(call.arguments));
    } else if (listening.contains(channel) && call.method.equals("eventError")) {
      List<?> e = (List<?>) call.arguments;
      // The arguments are a list whose first two entries are printed as code and message.
      print("eventError " + channel + " " + e.get(0) + " " + e.get(1));
    } else if (listening.contains(channel) && call.method.equals("end")) {
      print("end " + channel);
    } else {
      // Everything else, including events on channels nobody listened on, is printed as an invoke
      // and answered with a null success.
      print("invoke " + channel + " " + call.method + " " + json(call.arguments));
      if (reply != null) reply.success(null);
    }
  }

  private void grant(String[] permissions) {
    // Granting first makes the checkSelfPermission calls below report the new state.
    shadowOf(activity.getApplication()).grantPermissions(permissions);
    ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
    // With no request, or only the one already answered, the grant just changes permission state.
    if (request == null || request == answered) return;
    answered = request;
    int[] results = new int[request.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      // Each result is the permission's current state, so a requested permission not granted by
      // this or an earlier line comes back denied.
      results[i] = top().checkSelfPermission(request.requestedPermissions[i]);
    }
    // As Android does when it hands the answer back, the screen may ask again.
    ReflectionHelpers.setField(top(), "mHasCurrentPermissionsRequest", false);
    top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** The user pairs a device in the system settings. */
  private void pair(String address, int deviceClass, String name) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(address);
    // The name may be null when the line has no fourth word.
    shadowOf(device).setName(name);
    shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
        ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    // Copies the current set before adding, so earlier pairings stay and pairing the same address
    // twice leaves one entry.
    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
    bonded.add(device);
    shadowOf(adapter).setBondedDevices(bonded);
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    if (adapter.isDiscovering()) {
      // Only a scan that is running at that moment also hears the device as found.
      activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }
  }

  private void screenshot(String file) throws IOException {
    View root = top().getWindow().getDecorView();
    // At least 1x1, since a view that has not been laid out has zero size and createBitmap rejects
    // zero.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    print("screenshot " + file);
  }

  /**
   * Lets pending work finish: the main looper, and threads that post back to it, until it has
   * been quiet for a while. Meanwhile a screen that the top one starts in this app is opened, and
   * one that finishes hands its result to the one below.
   */
  public void settle() throws InterruptedException {
    long quietSince = System.currentTimeMillis();
    // Gives up after 5 seconds even if work keeps coming, and stops earlier once nothing has
    // happened for the quiet span.
    long end = quietSince + 5000;
    // A barcode frame gets longer: the decoder works on its own thread.
    long quiet = barcodeFrame != null ? 1000 : 150;
    // For example, with quiet at 150, passes repeat with 10 ms sleeps and the loop ends about 150
    // ms after the last busy pass.
    while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quiet) {
      // A pass counts as busy if the looper had work queued before it ran.
      boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
      // With a camera preview on screen, the clock moves 16 ms per pass, so delayed preview work
      // and the barcode's expiry keep moving. Otherwise only tasks already due are run.
      if (camera(top().getWindow().getDecorView())) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      } else {
        shadowOf(Looper.getMainLooper()).idle();
      }
      // Opening or closing a screen also counts as activity and resets the quiet timer.
      busy |= screens();
      if (busy) quietSince = System.currentTimeMillis();
      else Thread.sleep(10);
    }
  }

  private boolean screens() {
    Activity top = top();
    // MainActivity is never popped here, even if it finishes.
    if (top.isFinishing() && screens.size() > 1) {
      Screen done = screens.pop();
      ShadowActivity finished = shadowOf(top);
      // The finished screen is torn down before its result reaches the screen below, which is then
      // resumed.
      done.controller.pause().stop().destroy();
      shadowOf(top()).callOnActivityResult(done.requestCode, finished.getResultCode(), finished.getResultIntent());
      screens.peek().controller.resume();
      return true;
    }
    ShadowActivity.IntentForResult next = shadowOf(top).peekNextStartedActivityForResult();
    if (next == null) return false;
    ResolveInfo info = top.getPackageManager().resolveActivity(next.intent, PackageManager.MATCH_DEFAULT_ONLY);
    // Intents that resolve outside this app, such as system dialogs, stay queued for a result line
    // to answer.
    if (info == null || !info.activityInfo.packageName.equals(top.getPackageName())) return false;
    // Removed from the queue only once it is certain to be opened.
    shadowOf(top).getNextStartedActivityForResult();
    try {
      Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
      screens.peek().controller.pause();
      // Built with the caller's intent, and its request code is remembered for the result it will
      // hand back.
      screens.push(new Screen(Robolectric.buildActivity(cls, next.intent).setup(), next.requestCode));
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    return true;
  }

  /**
   * The camera's side of the views on screen: a camera preview's TextureView becomes available
   * (Robolectric never makes it so), and the preview frames show the barcode, if any.
   */
  private boolean camera(View view) {
    boolean found = false;
    // add returns false for a view already seen, and views without a listener are skipped, so each
    // surface is offered only once.
    if (view instanceof TextureView && shownTextures.add((TextureView) view)
        && ((TextureView) view).getSurfaceTextureListener() != null) {
      SurfaceTexture texture = new SurfaceTexture(0);
      ((TextureView) view).setSurfaceTexture(texture);
      ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(
          texture, Math.max(view.getWidth(), 640), Math.max(view.getHeight(), 480));
    }
    if (view instanceof CameraPreview) {
      found = true;
      CameraInstance instance = ((CameraPreview) view).getCameraInstance();
      if (barcodeFrame != null && SystemClock.uptimeMillis() < barcodeUntil && instance != null) {
        try {
          // getCameraManager is not public, so it is reached by reflection.
          Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
          manager.setAccessible(true);
          Camera camera = ((CameraManager) manager.invoke(instance)).getCamera();
          // Frames go only to an open camera whose preview is active, and reach the preview
          // callback as if the camera had captured them.
          if (camera != null && ((CameraPreview) view).isPreviewActive()) {
            shadowOf(camera).invokePreviewCallback(barcodeFrame);
          }
        } catch (ReflectiveOperationException | RuntimeException e) {
          // no camera open yet
        }
      }
    }
    if (view instanceof ViewGroup) {
      // Children are searched too, so the result is true if any preview is anywhere in the tree.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found |= camera(((ViewGroup) view).getChildAt(i));
    }
    return found;
  }

  /** The length of the WAV sound at OFFSET in FD (data size over byte rate), or -1. */
  private static int wavMillis(FileDescriptor fd, long offset) {
    // Reads the first 44 bytes of the header in little-endian order.
    ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    try {
      new FileInputStream(fd).getChannel().read(h, offset); // left open: the descriptor is the caller's
    } catch (IOException e) {
      return -1;
    }
    // Accepted only when the first int equals the constant. The length is the int at offset 40
    // times 1000, divided by the int at offset 28; multiplying as a long first keeps large sizes
    // from overflowing. For example, 88200 and 44100 give 2000 ms.
    return h.getInt(0) == 0x46464952 ? (int) (h.getInt(40) * 1000L / h.getInt(28)) : -1;
  }

  /** The device's geocoder: it knows the places that `place` lines give. */
  @Implements(Geocoder.class)
  public static class Places {
    /**
     * Static and shared by every Geocoder; the Console constructor clears it.
     */
    static final List<Address> known = new ArrayList<>();

    /** The known places nearest the point first, at most MAX. */
    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
      // Sorts a copy, so the order of known is never changed.
      List<Address> found = new ArrayList<>(known);
      found.sort(Comparator.comparingDouble(a -> {
        float[] metres = new float[1];
        Location.distanceBetween(lat, lon, a.getLatitude(), a.getLongitude(), metres);
        return metres[0];
      }));
      // A max larger than the number of places returns them all; a max of 0 returns an empty list.
      return found.subList(0, Math.min(max, found.size()));
    }

    /** The known places whose address holds NAME, ignoring case, at most MAX. */
    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
      List<Address> found = new ArrayList<>();
      for (Address a : known) {
        if (found.size() < max && a.getAddressLine(0).toLowerCase().contains(name.toLowerCase())) found.add(a);
      }
      // Answers at once, on the caller's thread.
      listener.onGeocode(found);
    }
  }

  /** The printers' side of Bluetooth: each socket made is a new one, and what it sends is printed. */
  @Implements(BluetoothDevice.class)
  public static class Printers extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
      // A new socket for each call, so every connection has its own stream, but all of them write
      // into PRINTED.
      BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
          ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
      // Both write methods are overridden, so the pipe is never connected or used.
      shadowOf(socket).setOutputStream(new PipedOutputStream() {
        @Override
        public void write(byte[] b, int off, int len) {
          // Connections write from worker threads while exec reads on the test thread, so both
          // sides lock PRINTED.
          synchronized (PRINTED) {
            PRINTED.write(b, off, len);
          }
        }

        @Override
        public void write(int b) {
          // A single byte goes through the array version and the same lock.
          write(new byte[] {(byte) b}, 0, 1);
        }
      });
      return socket;
    }
  }

  /** The camera takes a JPEG picture of what it sees: the barcode while one is shown, else a plain grey frame. */
  @Implements(Camera.class)
  public static class PhotoCamera extends ShadowCamera {
    @RealObject private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
      // The barcode is used only while it is still within its half second.
      boolean shown = barcodeFrame != null && SystemClock.uptimeMillis() < barcodeUntil;
      // 640x480 pixels, one for each luma byte at the start of the frame.
      int[] pixels = new int[640 * 480];
      // Copies the byte into red, green and blue with full alpha: luma 16 gives 0xff101010, and no
      // barcode gives 128, that is 0xff808080.
      for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | (shown ? barcodeFrame[i] & 0xff : 128) * 0x010101;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      // The base shadow is called without the jpeg callback, and this method then calls it itself
      // with the encoded bytes.
      super.takePicture(shutter, raw, null);
      if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
    }
  }

  /** A 640x480 NV21 frame showing TEXT as a QR code, drawn with zxing's encoder. */
  private static byte[] frame(String text) throws WriterException {
    int w = 640, h = 480;
    // Encodes the text as a 300x300 module matrix.
    BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
    // 640*480*3/2 = 460800 bytes. The whole buffer is filled with 128, and only the first 307200
    // bytes are overwritten below.
    byte[] nv21 = new byte[w * h * 3 / 2];
    Arrays.fill(nv21, (byte) 128);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Centres the code at an offset of (640-300)/2 = 170 and (480-300)/2 = 90, so pixel (170,
        // 90) is the code's top-left.
        int cx = x - (w - 300) / 2, cy = y - (h - 300) / 2;
        boolean dark = cx >= 0 && cy >= 0 && cx < 300 && cy < 300 && code.get(cx, cy);
        // Dark modules become 16 and everything else 235, including the area around the code.
        nv21[y * w + x] = (byte) (dark ? 16 : 235);
      }
    }
    return nv21;
  }

  /**
   * Pops and destroys every screen, MainActivity included, so the console cannot be used
   * afterwards.
   */
  public void finish() {
    while (!screens.isEmpty()) screens.pop().controller.pause().stop().destroy();
  }

  /** JSON as the standard codec's values; a string starting with base64: is a byte[]. */
  static Object parse(String json) throws JSONException {
    // Objects become HashMaps, arrays become ArrayLists and JSON null becomes null; numbers stay
    // as JSONTokener returns them.
    return value(new JSONTokener(json).nextValue());
  }

  private static Object value(Object v) throws JSONException {
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v;
      HashMap<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, value(o.get(key)));
      }
      return map;
    }
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      ArrayList<Object> list = new ArrayList<>();
      for (int i = 0; i < a.length(); i++) list.add(value(a.get(i)));
      return list;
    }
    if (v == JSONObject.NULL) return null;
    if (v instanceof String && ((String) v).startsWith("base64:")) {
      // Drops the seven characters of "base64:"; for example "base64:AQI=" becomes the bytes 1 and
      // 2.
      return Base64.decode(((String) v).substring(7), Base64.NO_WRAP);
    }
    return v;
  }

  private static String quote(String s) {
    // JSONObject.quote escapes '/' as '\/'; undoing that keeps paths readable, so /data/x prints
    // as is.
    return JSONObject.quote(s).replace("\\/", "/");
  }

  static String json(Object v) {
    if (v == null) return "null";
    if (v instanceof Boolean || v instanceof Number) return v.toString();
    // Adds the "base64:" prefix back, so parse can turn the printed value into bytes again.
    if (v instanceof byte[]) return quote("base64:" + Base64.encodeToString((byte[]) v, Base64.NO_WRAP));
    StringBuilder sb = new StringBuilder();
    if (v instanceof Map) {
      sb.append('{');
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        // A length above 1 means something follows the opening bracket, so a comma goes before
        // every entry except the first.
        if (sb.length() > 1) sb.append(',');
        sb.append(quote(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
      }
      return sb.append('}').toString();
    }
    if (v instanceof List) {
      sb.append('[');
      for (Object o : (List<?>) v) {
        if (sb.length() > 1) sb.append(',');
        sb.append(json(o));
      }
      return sb.append(']').toString();
    }
    // Anything else, such as strings, is quoted after toString.
    return quote(v.toString());
  }

  /** The start: java ... com.drarenor.athena.atn.alibaba.Console (see README). */
  public static void main(String[] args) {
    // Runs Start through JUnit, so the Robolectric runner sets up the Android environment. The
    // process exits with 0 on success and 1 otherwise.
    org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * NATIVE graphics mode makes Bitmap, Canvas and compress actually draw, which screenshot and
   * PhotoCamera rely on.
   */
  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static class Start {
    @Test
    public void start() throws Exception {
      Console console = new Console(System.out::println);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      // Reads standard input until end of file, one console line at a time.
      for (String line; (line = in.readLine()) != null; ) {
        try {
          console.run(line);
        } catch (Exception e) {
          // A failing line is reported, and the loop goes on with the next one.
          System.out.println("failed " + line + ": " + e);
        }
      }
      // Tears down every screen once input ends.
      console.finish();
    }
  }
}
