/*
 * Robolectric tests that drive the app's channel handlers through a Console, which takes text
 * commands such as "call <channel> <method> <args>", "result", "place", "view", "dispose",
 * "heard", "listen" and "broadcast", and returns the reply, error and event lines they cause. Each
 * test gets a fresh Console from start. Each test then checks those lines together with the
 * Android side effects, read through Robolectric shadows: broadcasts, started activities, log
 * entries, audio mode and requested orientation. Native graphics mode lets the image test encode
 * and decode real bitmaps.
 */
package com.drarenor.athena.atn.alibaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.tencent.smtt.sdk.TbsReaderView;
import com.zenvivo.im.zenvivo_im.nim.util.JsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
  private Console console;

  @Before
  public void start() {
    // The line sink drops every line; assertions use the list that run returns instead.
    console = new Console(line -> { });
  }

  private List<String> run(String line) throws Exception {
    return console.run(line);
  }

  @Test
  public void initSetsUpTbsAndReplies() throws Exception {
    // Besides replying true, init logs under tag TAG a message saying view initialization finished
    // false, and it is the first entry under that tag.
    assertEquals(Arrays.asList("reply zenvivo_init init true"), run("call zenvivo_init init"));
    assertTrue(ShadowLog.getLogsForTag("TAG").get(0).msg.contains("onViewInitFinished is false"));
  }

  @Test
  public void setBadgeSendsTheLauncherBroadcast() throws Exception {
    assertEquals(Arrays.asList("reply zenvivo_init setBadge true"), run("call zenvivo_init setBadge 5"));
    // get(0) assumes the badge update is the first broadcast sent in this test.
    Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
    assertEquals("android.intent.action.BADGE_COUNT_UPDATE", sent.getAction());
    assertEquals(5, sent.getIntExtra("badge_count", 0));
    assertEquals(MainActivity.class.getName(), sent.getStringExtra("badge_count_class_name"));
    // A count that is not an Integer is an error reply, as Flutter's channel makes of the cast.
    assertTrue(run("call zenvivo_init setBadge \"5\"").get(0).startsWith("error zenvivo_init setBadge error"));
  }

  @Test
  public void getFingerDataRepliesTheFingerprintAppsAnswer() throws Exception {
    // The call prints nothing at first: it starts the fingerprint app for a result, and the reply
    // waits for a "result" command with request code 100.
    assertEquals(Collections.emptyList(), run("call zenvivo_init getFingerData"));
    Intent started = shadowOf(console.activity).getNextStartedActivityForResult().intent;
    assertEquals("com.regalscan.finger", started.getComponent().getPackageName());
    // Result code 0 answers the pending call with null, while result code 100 with a JSON extra
    // answers with its fingerData value.
    assertEquals(Arrays.asList("reply zenvivo_init getFingerData null"), run("result 100 0"));
    run("call zenvivo_init getFingerData");
    assertEquals(Arrays.asList("reply zenvivo_init getFingerData \"F1\""),
        run("result 100 100 {\"fingerData\":\"F1\"}"));
    // Once the pending call has been answered, a further result prints nothing.
    assertEquals(Collections.emptyList(), run("result 100 100 {\"fingerData\":\"F2\"}"));
  }

  @Test
  public void inChinaAnswersTheDataAreaOrTheGeocodersAddress() throws Exception {
    // The reply echoes the given addr, with isChina 1 for these Shanghai coordinates.
    assertEquals(Arrays.asList("reply zenvivo_init inChina {\"isChina\":1,\"addr\":\"Shanghai\"}"),
        run("call zenvivo_init inChina {\"lat\":31.23,\"lon\":121.47,\"addr\":\"Shanghai\"}"));
    // With places registered, a query at 48.85,2.35 resolves to the Paris entry rather than
    // London, so the reply carries the geocoder's address instead of the passed "x" and isChina 0.
    run("place 51.5 -0.12 London");
    run("place 48.8566 2.3522 8 Rue de Rivoli, Paris");
    assertEquals(Arrays.asList("reply zenvivo_init inChina {\"isChina\":0,\"addr\":\"8 Rue de Rivoli, Paris\"}"),
        run("call zenvivo_init inChina {\"lat\":48.85,\"lon\":2.35,\"addr\":\"x\"}"));
  }

  @Test
  public void convertHEICToPNGWritesThePngBesideTheFile() throws Exception {
    File heic = new File(console.activity.getCacheDir(), "photo.heic");
    try (FileOutputStream out = new FileOutputStream(heic)) {
      // JPEG bytes under a .heic name are enough for the decoder, and a 4-pixel width lets the
      // output be checked.
      Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // The PNG is written next to the source, at the same path with .heic replaced by .png.
    String png = heic.getPath().replace(".heic", ".png");
    assertEquals(Arrays.asList("reply dw_image_converter convertHEICToPNG \"" + png + "\""),
        run("call dw_image_converter convertHEICToPNG {\"filePath\":\"" + heic + "\"}"));
    assertEquals(4, BitmapFactory.decodeFile(png).getWidth());

    // Three bytes cannot be decoded, so the call fails with code conversion_failed.
    Files.write(heic.toPath(), new byte[] {1, 2, 3});
    assertEquals(Arrays.asList("error dw_image_converter convertHEICToPNG conversion_failed HEIC to PNG conversion failed"),
        run("call dw_image_converter convertHEICToPNG {\"filePath\":\"" + heic + "\"}"));
  }

  @Test
  public void fileReaderViewShowsTheDocument() throws Exception {
    File txt = new File(console.activity.getCacheDir(), "notes.txt");
    Files.write(txt.toPath(), "hello reader".getBytes());
    // "view <type> <id> <json>" creates platform view 3 and prints the class of the view it built.
    assertEquals(Arrays.asList("view 3 " + TbsReaderView.class.getName()),
        run("view flutter.plugin.native/fileReaderView 3 {\"filePath\":\"" + txt + "\",\"extension\":\"txt\"}"));
    android.view.ViewGroup content = console.activity.findViewById(android.R.id.content);
    // The activity content's first child wraps the reader view, whose first child is the text
    // shown.
    TbsReaderView view = (TbsReaderView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
    // The reader shows the file name, a newline, then the file's text.
    assertEquals("notes.txt\nhello reader", ((TextView) view.getChildAt(0)).getText().toString());
    run("dispose 3");
    // Disposing view 3 removes every child of the reader.
    assertEquals(0, view.getChildCount());
  }

  @Test
  public void routeLineSearchAndMapGeoCodeReplyPoints() throws Exception {
    // Four points go from the start toward the destination in quarter steps, with the destination
    // itself left out: the latitude step is (32-30)/4 = 0.5 and the longitude step is (121-120)/4
    // = 0.25.
    assertEquals(Arrays.asList("reply com.flutter.native routeLineSearch [\"30.0,120.0\",\"30.5,120.25\",\"31.0,120.5\",\"31.5,120.75\"]"),
        run("call com.flutter.native routeLineSearch {\"slat\":30.0,\"slon\":120.0,\"dlat\":32.0,\"dlon\":121.0}"));
    run("place 31.24 121.49 The Bund, Shanghai");
    run("place 48.8566 2.3522 8 Rue de Rivoli, Paris");
    // "the bund" matches "The Bund, Shanghai" whatever the case, and only that place is returned.
    assertEquals(Arrays.asList("reply com.flutter.native mapGeoCode [\"31.24,121.49\"]"),
        run("call com.flutter.native mapGeoCode {\"address\":\"the bund\"}"));
    // Each search answers its own call, whatever Dart calls while it is pending.
    console.exec("call com.flutter.native mapGeoCode {\"address\":\"paris\"}");
    console.exec("call com.flutter.native routeLineSearch {\"slat\":0.0,\"slon\":0.0,\"dlat\":0.0,\"dlon\":0.0}");
    // Exec'd calls print nothing of their own; the next run prints the microphone reply first,
    // then the mapGeoCode and routeLineSearch replies in call order, each with its own result.
    assertEquals(Arrays.asList("reply com.flutter.native checkMicrophoneIsBusy \"success\"",
            "reply com.flutter.native mapGeoCode [\"48.8566,2.3522\"]",
            "reply com.flutter.native routeLineSearch [\"0.0,0.0\",\"0.0,0.0\",\"0.0,0.0\",\"0.0,0.0\"]"),
        run("call com.flutter.native checkMicrophoneIsBusy"));
  }

  @Test
  public void checkMicrophoneIsBusyDuringACall() throws Exception {
    assertEquals(Arrays.asList("reply com.flutter.native checkMicrophoneIsBusy \"success\""),
        run("call com.flutter.native checkMicrophoneIsBusy"));
    // Audio mode MODE_IN_COMMUNICATION is what turns the answer from "success" into "busy".
    console.activity.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_COMMUNICATION);
    assertEquals(Arrays.asList("reply com.flutter.native checkMicrophoneIsBusy \"busy\""),
        run("call com.flutter.native checkMicrophoneIsBusy"));
  }

  @Test
  public void startRecognizerListensAndStopRecognizerStops() throws Exception {
    // Type native with empty keys selects Android's SpeechRecognizer.
    run("call com.flutter.native startRecognizer {\"type\":\"native\",\"apiKey\":\"\",\"secretKey\":\"\",\"appId\":\"\"}");
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // The recognizer is asked to listen in zh_CN.
    assertEquals("zh_CN", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // "heard" feeds a recognition result, which the tool logs in brackets under tag
    // nativeRecognizerTool.
    run("heard 打开扫码");
    List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("nativeRecognizerTool");
    assertTrue(log.get(log.size() - 1).msg.contains("[打开扫码]"));
    assertEquals(Arrays.asList("reply com.flutter.native stopRecognizer true"), run("call com.flutter.native stopRecognizer"));
    // With no default recognizer set, the installed one is used.
    android.provider.Settings.Secure.putString(console.activity.getContentResolver(), "voice_recognition_service", null);
    assertEquals(Collections.emptyList(),
        run("call com.flutter.native startRecognizer {\"type\":\"native\",\"apiKey\":\"\",\"secretKey\":\"\",\"appId\":\"\"}"));
  }

  @Test
  public void aliTtsSpeaksTextAndStreams() throws Exception {
    // Listening on the TTS event channel makes its events appear in run's output.
    run("listen com.flutter.ali.tts");
    assertEquals(Arrays.asList("reply com.flutter.native AliTTSStart true"), run("call com.flutter.native AliTTSStart"));
    // One-shot text answers true, then sends start and end events.
    assertEquals(Arrays.asList("reply com.flutter.native AliTTSSendText true",
            "event com.flutter.ali.tts \"start\"", "event com.flutter.ali.tts \"end\""),
        run("call com.flutter.native AliTTSSendText {\"token\":\"t\",\"text\":\"你好\"}"));
    // An empty token fails with code 144003 as an error reply, and the same failure reaches the
    // event stream as tts_error.
    assertEquals(Arrays.asList("error com.flutter.native AliTTSSendText 144003 tts start failed",
            "eventError com.flutter.ali.tts tts_error tts start failed: 144003"),
        run("call com.flutter.native AliTTSSendText {\"token\":\"\",\"text\":\"x\"}"));
    // Only the first chunk of a stream sends start; later chunks send nothing until the stream
    // ends.
    assertEquals(Arrays.asList("reply com.flutter.native AliTTSSendStreamText true", "event com.flutter.ali.tts \"start\""),
        run("call com.flutter.native AliTTSSendStreamText {\"token\":\"t\",\"text\":\"one\"}"));
    assertEquals(Arrays.asList("reply com.flutter.native AliTTSSendStreamText true"),
        run("call com.flutter.native AliTTSSendStreamText {\"token\":\"t\",\"text\":\"two\"}"));
    assertEquals(Arrays.asList("reply com.flutter.native AliTTSSendStreamTextEnd true", "event com.flutter.ali.tts \"end\""),
        run("call com.flutter.native AliTTSSendStreamTextEnd"));
    // A stream left open is closed by AliTTSStop, which still sends end.
    run("call com.flutter.native AliTTSSendStreamText {\"token\":\"t\",\"text\":\"three\"}");
    assertEquals(Arrays.asList("reply com.flutter.native AliTTSStop true", "event com.flutter.ali.tts \"end\""),
        run("call com.flutter.native AliTTSStop"));
  }

  @Test
  public void pushBroadcastReachesTheReceiver() throws Exception {
    // The extras become the receiver's notification message, logged under tag JPushEventReceiver.
    run("broadcast cn.jpush.android.intent.NOTIFICATION_RECEIVED {\"msgId\":\"m-1\",\"title\":\"Hi\"}");
    assertTrue(ShadowLog.getLogsForTag("JPushEventReceiver").get(0).msg
        .startsWith("onNotifyMessageArrived NotificationMessage{msgId=m-1, title=Hi,"));
  }

  @Test
  public void settingInterfaceOrientationSetsTheActivitysOrientation() throws Exception {
    // Orientation type 2 sets reverse landscape, and the reply is null.
    assertEquals(Arrays.asList("reply com.zenvivo.device.setting/method settingInterfaceOrientation null"),
        run("call com.zenvivo.device.setting/method settingInterfaceOrientation {\"interfaceOrientationType\":2}"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, console.activity.getRequestedOrientation());
    // Without interfaceOrientationType, the orientation becomes reverse portrait.
    run("call com.zenvivo.device.setting/method settingInterfaceOrientation {}");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, console.activity.getRequestedOrientation());
  }

  @Test
  public void object2jsonString() {
    // Serialization is compact, with no spaces between keys and values.
    assertEquals("{\"a\":1}", JsonUtil.object2jsonString(Collections.singletonMap("a", 1)));
  }
}
