/*
 * Tests for the text-to-speech plugin on channel dw_ms_text_to_speech, with every Console output
 * line collected into lines. start listens on the event channel, so speaking-status events show up
 * as the ON and OFF lines. speak dispatches a call without waiting and logs its eventual reply
 * next to its text, which lets several texts be in flight at once. The tests check reply order,
 * queue clearing on stop, and failure before init or without a key.
 */
package com.example.dw_ms_text_to_speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarenor.athena.atn.alibaba.Console;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DwMsTextToSpeechPluginTest {
  private static final String CH = "dw_ms_text_to_speech";
  private static final String ON = "event dw_text_to_speech_event_channel {\"type\":\"speakingsStatus\",\"value\":true}";
  /**
   * ON holds "true" only once, as the value, so OFF is the same event with false.
   */
  private static final String OFF = ON.replace("true", "false");

  private final List<String> lines = new ArrayList<>();
  private Console console;

  @Before
  public void start() throws Exception {
    console = new Console(lines::add);
    console.run("listen dw_text_to_speech_event_channel");
  }

  /**
   * Clears lines first so that only this command's output is counted; the returned list is the
   * shared one, so later output lands in it too.
   */
  private List<String> run(String line) throws Exception {
    lines.clear();
    console.run(line);
    return lines;
  }

  @Test
  public void getPlatformVersionAndInitSpeechReply() throws Exception {
    assertEquals(Arrays.asList("reply " + CH + " getPlatformVersion \"Android 15\""), run("call " + CH + " getPlatformVersion"));
    assertEquals(Arrays.asList("reply " + CH + " initSpeech \"true\""),
        run("call " + CH + " initSpeech {\"speechKey\":\"k\",\"speechRegion\":\"eastasia\",\"speechSynthesisVoiceName\":\"zh-CN-XiaoxiaoNeural\"}"));
  }

  @Test
  public void textsSentBackToBackAreSpokenInOrder() throws Exception {
    run("call " + CH + " initSpeech {\"speechKey\":\"k\",\"speechRegion\":\"eastasia\"}");
    lines.clear();
    speak("a longer first sentence");
    speak("hi");
    Thread.sleep(500);
    console.settle();
    // Each text raises ON when sent. The replies come in send order after playback, and a single
    // OFF follows the last text.
    assertEquals(Arrays.asList(ON, ON, "a longer first sentence true", "hi true", OFF), lines);
  }

  @Test
  public void stopSpeakingCutsTheTextShortAndClearsTheQueue() throws Exception {
    run("call " + CH + " initSpeech {\"speechKey\":\"k\",\"speechRegion\":\"eastasia\"}");
    lines.clear();
    // Fifty characters, long enough that speaking is still under way when stopSpeaking arrives.
    String text = String.join("", Collections.nCopies(10, "long "));
    speak(text);
    console.settle();
    speak("queued");
    // Only the two ON events so far: neither text has finished.
    assertEquals(Arrays.asList(ON, ON), lines);
    // stopSpeaking fails the current and the queued text with "Speaking was stopped", sends OFF
    // and only then replies true.
    assertEquals(Arrays.asList(text + " error Speaking was stopped", "queued error Speaking was stopped", OFF,
        "reply " + CH + " stopSpeaking \"true\""), run("call " + CH + " stopSpeaking"));
    Thread.sleep(600);
    // After the wait nothing late arrives; an empty command just collects output.
    assertEquals(Collections.emptyList(), run(""));
    // Without a key the text is cancelled: an error, and speaking goes off.
    run("call " + CH + " initSpeech {\"speechKey\":\"\"}");
    assertEquals(Arrays.asList(ON, "error " + CH + " speakingText speakFailed Canceled", OFF),
        run("call " + CH + " speakingText {\"text\":\"x\"}"));
  }

  @Test
  public void aTextBeforeInitFailsAndTheNextIsSpoken() throws Exception {
    speak("x");
    console.settle();
    // The second line, after the status event, is the failure of the text sent before initSpeech.
    assertTrue(lines.get(1).startsWith("x error "));
    run("call " + CH + " initSpeech {\"speechKey\":\"k\",\"speechRegion\":\"eastasia\"}");
    speak("y");
    Thread.sleep(100);
    console.settle();
    // lines was not cleared by speak, so the init reply stays first, then the status, the spoken
    // text and OFF.
    assertEquals(Arrays.asList("reply " + CH + " initSpeech \"true\"", ON, "y true", OFF), lines);
  }

  /** Sends a text as Dart does, without waiting; its reply is noted with the text. */
  private void speak(String text) {
    HashMap<String, Object> args = new HashMap<>();
    args.put("text", text);
    // Goes straight to the engine's executor instead of Console's call command, so the test does
    // not block on the reply.
    console.engine().getDartExecutor().dispatch(CH, new MethodCall("speakingText", args), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        // Logged as text and result, for example "hi true".
        lines.add(text + " " + result);
      }

      @Override
      public void error(String code, String message, Object details) {
        // Only the message is logged, after the word error.
        lines.add(text + " error " + message);
      }

      @Override
      public void notImplemented() {
      }
    });
  }
}
