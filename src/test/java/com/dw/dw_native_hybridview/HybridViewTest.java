/*
 * Tests that drive the native hybrid view plugin through Console, which takes one text command at
 * a time and returns the output lines it produced. The scan-view test grants the camera, creates
 * view 1 of type drarenor_custom_scanview and feeds it barcodes. It then calls the view's methods
 * on its channel and checks the beep player, the camera's flash mode, a toast, and what disposing
 * the view releases. The other tests check how view types map to classes, and that lifecycle hooks
 * fire only for their own activity and only until unregistered.
 */
package com.dw.dw_native_hybridview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.FrameLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drarenor.athena.atn.alibaba.Console;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class HybridViewTest {
  /**
   * Channel of the view created with id 1: creation names "com.dw.custom/customView" and the id,
   * and calls go to this name.
   */
  private static final String SCAN = "com.dw.custom/customView1";
  private Console console;

  @Before
  public void start() {
    // Output lines are dropped here; each test reads what run returns.
    console = new Console(line -> { });
  }

  private List<String> run(String line) throws Exception {
    return console.run(line);
  }

  @Test
  public void scanViewSendsCodesBeepsAndDrivesTheCamera() throws Exception {
    List<ShadowMediaPlayer> speakers = new ArrayList<>();
    // Records the shadow of every MediaPlayer created from here on, so speakers.get(0) is the
    // first player the view makes.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> speakers.add(shadow));
    run("grant android.permission.CAMERA");
    // The Application's private list of lifecycle callbacks; its size now is compared after
    // dispose, to show that the view removes what it registered.
    List<?> callbacks = ReflectionHelpers.getField(console.activity.getApplication(), "mActivityLifecycleCallbacks");
    int registered = callbacks.size();
    assertEquals(Arrays.asList("view 1 " + CustomScanView.class.getName()),
        run("view com.dw.custom/customView 1 {\"viewTypeId\":\"drarenor_custom_scanview\",\"params\":{}}"));
    // A code before startSpot produces no output, yet the beep player is already prepared, so it
    // is prepared when the view is created.
    assertEquals(Collections.emptyList(), run("barcode BEFORE"));
    assertEquals(ShadowMediaPlayer.State.PREPARED, speakers.get(0).getState());
    run("call " + SCAN + " startSpot");
    assertEquals(Arrays.asList("invoke " + SCAN + " scan_result \"A-1\""), run("barcode A-1"));
    // The beep has played to its end.
    assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, speakers.get(0).getState());
    // A-2 comes right after A-1 and is dropped, while A-3 passes after the two-second sleep, so
    // codes too close to the last sent one are suppressed.
    assertEquals(Collections.emptyList(), run("barcode A-2"));
    Thread.sleep(2000); // the view keeps the wall clock's time
    assertEquals(Arrays.asList("invoke " + SCAN + " scan_result \"A-3\""), run("barcode A-3"));

    run("call " + SCAN + " openFlashlight");
    Camera camera = camera();
    // The camera offers no torch mode, so the library takes "on".
    assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
    run("call " + SCAN + " closeFlashlight");
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    run("call " + SCAN + " showScanRect");
    assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());

    Thread.sleep(2000); // a code would pass again, but the camera is paused
    run("call " + SCAN + " stopSpot");
    // After stopSpot, codes produce no output.
    assertEquals(Collections.emptyList(), run("barcode A-4"));
    run("dispose 1");
    assertTrue(org.robolectric.Shadows.shadowOf(camera).isReleased());
    assertEquals(ShadowMediaPlayer.State.END, speakers.get(0).getState());
    // Disposing releases the camera, ends the player and brings the callback list back to its size
    // before the view existed.
    assertEquals(registered, callbacks.size());
  }

  @Test
  public void testViewAndOtherTypes() throws Exception {
    assertEquals(Arrays.asList("view 2 " + TestView.class.getName()),
        run("view com.dw.custom/customView 2 {\"viewTypeId\":\"test_view\"}"));
    // An unknown viewTypeId yields a plain android.view.View.
    assertEquals(Arrays.asList("view 3 android.view.View"),
        run("view com.dw.custom/customView 3 {\"viewTypeId\":\"other\"}"));
    // startSpot on view 2's channel produces no output, since that view is not a scan view.
    assertEquals(Collections.emptyList(), run("call com.dw.custom/customView2 startSpot"));
  }

  @Test
  public void lifecycleHooksFollowTheirActivityUntilUnregistered() throws Exception {
    List<String> seen = new ArrayList<>();
    UnRegisterLifecycleCallback handle = CustomActivityLifecycleCallbacksKt.registerLifecycleCallbacks(
        console.activity, () -> add(seen, "pause"), () -> add(seen, "resume"), () -> add(seen, "destroy"));
    // A separate activity goes through a full lifecycle; nothing from it reaches seen, so the
    // hooks listen only to console.activity.
    Robolectric.buildActivity(Activity.class).setup().pause().resume().pause().stop().destroy();
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(console.activity);
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(console.activity);
    assertEquals(Arrays.asList("pause", "resume"), seen);
    // Unregisters the hooks, so the next pause is not recorded.
    handle.invoke();
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(console.activity);
    // Pause and resume hooks may be null; only destroy is given, and finishing the console's
    // activity fires it.
    CustomActivityLifecycleCallbacksKt.registerLifecycleCallbacks(console.activity, null, null, () -> add(seen, "destroy"));
    console.finish();
    assertEquals(Arrays.asList("pause", "resume", "destroy"), seen);
  }

  private Camera camera() throws Exception {
    FrameLayout layout = console.activity.findViewById(R.id.barcode_layout);
    // getCameraManager is not public, hence reflection with setAccessible.
    Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
    manager.setAccessible(true);
    // The first child of barcode_layout is taken to be the BarcodeView, whose camera instance
    // leads to the open Camera.
    return ((CameraManager) manager.invoke(((BarcodeView) layout.getChildAt(0)).getCameraInstance())).getCamera();
  }

  /**
   * Kotlin function types returning Unit need a value from Java lambdas, so the hook returns
   * Unit.INSTANCE.
   */
  private static Unit add(List<String> seen, String event) {
    seen.add(event);
    return Unit.INSTANCE;
  }
}
