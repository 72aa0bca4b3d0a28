/*
 * Tests for the scanner plugin on methodChannel_scanner, with the camera permission granted before
 * each test. ocrStart opens a screen, read as console.top(), with a photo tab and a scan tab. Its
 * reply carries a result and a type, recognition or scan, and a back tap cancels it with an error.
 * scanStart replies with a list of codes once the scan ends. In continuous mode each code goes out
 * on eventChannel_scannerReceiver until scanFinish, and codes are dropped when nothing listens.
 */
package com.example.zenvivo_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.drarenor.athena.atn.alibaba.Console;
import com.drarenor.athena.atn.alibaba.MainActivity;
import com.journeyapps.barcodescanner.BarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZenvivoScannerTest {
  private static final String CH = "methodChannel_scanner";
  private Console console;

  @Before
  public void start() throws Exception {
    console = new Console(line -> {});
    console.run("grant android.permission.CAMERA");
  }

  @Test
  public void photoIsTakenAndItsPathReplied() throws Exception {
    File photo = new File(console.activity.getCacheDir(), "ocr.jpg");
    // The photo path is given as localPath and comes back as the result of the recognition reply.
    console.run("call " + CH + " ocrStart {\"locale\":\"en_US\",\"localPath\":\"" + photo + "\"}");
    assertEquals(Arrays.asList("reply " + CH + " ocrStart {\"result\":\"" + photo + "\",\"type\":\"recognition\"}"),
        console.run("tap take_photo_button"));
    // The saved photo is 640 pixels wide.
    assertEquals(640, BitmapFactory.decodeFile(photo.getPath()).getWidth());
  }

  @Test
  public void codeBeforeTheCameraIsReplied() throws Exception {
    // defaultIndex 1 opens the scan tab, labelled in the zh_CN locale.
    console.run("call " + CH + " ocrStart {\"locale\":\"zh_CN\",\"defaultIndex\":1}");
    assertEquals("扫码", ((TextView) console.top().findViewById(R.id.scan_txt)).getText().toString());
    // A code on the scan tab ends ocrStart with type scan.
    assertEquals(Arrays.asList("reply " + CH + " ocrStart {\"result\":\"HELLO\",\"type\":\"scan\"}"),
        console.run("barcode HELLO"));
    String scan = "call " + CH + " scanStart {\"continuous\":false,\"check\":false,\"count\":\"0\",\"locale\":\"en\"}";
    console.run(scan);
    // In one-shot mode the first code ends the scan with a one-element list.
    assertEquals(Arrays.asList("reply " + CH + " scanStart [\"C-1\"]"), console.run("barcode C-1"));
    console.run(scan);
    // Leaving without a code replies an empty list.
    assertEquals(Arrays.asList("reply " + CH + " scanStart []"), console.run("back"));
  }

  @Test
  public void continuousScanSendsEachCodeUntilFinish() throws Exception {
    // Listening must come first, or codes are dropped, as codesWithoutAListenerAreDropped shows.
    console.run("listen eventChannel_scannerReceiver");
    console.run("call " + CH + " scanStart {\"continuous\":true,\"check\":true,\"count\":\"0\",\"locale\":\"zh_TW\"}");
    assertEquals(Arrays.asList("event eventChannel_scannerReceiver \"A\""), console.run("barcode A"));
    // promptType 2 shows msg as a toast, and count "1" updates the count label in the zh_TW
    // locale.
    assertEquals(Arrays.asList("reply " + CH + " scanContinue null"),
        console.run("call " + CH + " scanContinue {\"promptType\":2,\"msg\":\"ok\",\"count\":\"1\",\"resultList\":[\"A\"]}"));
    assertEquals("ok", ShadowToast.getTextOfLatestToast());
    assertEquals("已盤點：1", ((TextView) console.top().findViewById(R.id.tv_count)).getText().toString());
    assertEquals(Arrays.asList("event eventChannel_scannerReceiver \"B\""), console.run("barcode B"));
    // scanFinish ends the event stream and replies null, then scanStart replies with the
    // resultList given to scanFinish.
    assertEquals(Arrays.asList("end eventChannel_scannerReceiver", "reply " + CH + " scanFinish null",
        "reply " + CH + " scanStart [\"A\",\"B\"]"),
        console.run("call " + CH + " scanFinish {\"resultList\":[\"A\",\"B\"]}"));
  }

  @Test
  public void codesWithoutAListenerAreDropped() throws Exception {
    console.run("call " + CH + " scanStart {\"continuous\":true,\"check\":false,\"count\":\"0\",\"locale\":\"en\"}");
    // Without a listener, a continuous-mode code produces no output.
    assertEquals(Arrays.asList(), console.run("barcode A"));
    assertEquals(Arrays.asList("reply " + CH + " scanFinish null", "reply " + CH + " scanStart []"),
        console.run("call " + CH + " scanFinish {\"resultList\":[]}"));
  }

  @Test
  public void tabsFlashAndBack() throws Exception {
    console.run("call " + CH + " ocrStart {\"locale\":\"en_US\"}");
    Activity screen = console.top();
    assertEquals("Photo", ((TextView) screen.findViewById(R.id.recognition_txt)).getText().toString());
    console.run("tap scan_txt");
    // Tapping the scan tab moves the pager to page 1 and disables the photo button, which tapping
    // the photo tab enables again.
    assertEquals(1, ((ViewPager2) screen.findViewById(R.id.camera_viewpager)).getCurrentItem());
    assertFalse(screen.findViewById(R.id.take_photo_button).isEnabled());
    console.run("tap iv_flash");
    assertEquals("on", flashMode(screen));
    console.run("tap iv_flash");
    assertEquals("off", flashMode(screen));
    console.run("tap recognition_txt");
    assertTrue(screen.findViewById(R.id.take_photo_button).isEnabled());
    assertEquals(Arrays.asList("error " + CH + " ocrStart cancelled OCR was cancelled"), console.run("tap iv_back"));
    // After the cancel error the console's main activity is on top again.
    assertTrue(console.top() instanceof MainActivity);
  }

  private String flashMode(Activity screen) throws Exception {
    // A one-element array, because the lambda may only capture effectively final locals.
    String[] mode = new String[1];
    ((BarcodeView) screen.findViewById(R.id.barcode_view)).changeCameraParameters(p -> {
      mode[0] = p.getFlashMode();
      // p is returned unchanged, so reading the mode changes no parameter.
      return p;
    });
    // The empty command runs before mode[0] is read, which gives the queued parameter callback its
    // turn.
    console.run("");
    return mode[0];
  }
}
