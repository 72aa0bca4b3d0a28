/*
 * Tests for the NFC plugin on channel zenvivo_nfc, driven through Console. The test's run turns
 * each event line into STATUS:RESULT, stripping the log prefix and trailing space. After
 * connectDevice, each card put on or taken off the reader yields start, result and end events.
 * cardType 0 reports the card id and cardType 1 the stored text. closeDevice sends status -1, and
 * later cards give nothing.
 */
package com.zenvivo.nfc.zenvivo_nfc;

import static org.junit.Assert.assertEquals;

import com.drarenor.athena.atn.alibaba.Console;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZenvivoNfcPluginTest {
  private static final String EVENT = "event eventChannel_nfcReceiver ";
  private Console console;

  @Before
  public void start() {
    console = new Console(line -> { });
  }

  /** Prints events as STATUS:RESULT, a log line without its time. */
  private List<String> run(String line) throws Exception {
    List<String> out = new ArrayList<>();
    for (String s : console.run(line)) {
      if (s.startsWith(EVENT)) {
        // The event payload is a JSON string literal holding JSON, so it is unquoted first and
        // then parsed.
        JSONObject e = new JSONObject((String) new JSONTokener(s.substring(EVENT.length())).nextValue());
        // Drops everything up to the first double space, plus trailing whitespace: "X
        // DecodeCard_Start " becomes "DecodeCard_Start".
        s = e.getInt("status") + ":" + e.optString("result").replaceAll("^\\S+  |\\s+$", "");
      }
      out.add(s);
    }
    return out;
  }

  @Test
  public void getPlatformVersion() throws Exception {
    assertEquals(Arrays.asList("reply zenvivo_nfc getPlatformVersion \"Android 15\""),
        run("call zenvivo_nfc getPlatformVersion"));
  }

  @Test
  public void connectedReaderSendsCardsTheWayChosenUntilClosed() throws Exception {
    run("listen eventChannel_nfcReceiver");
    assertEquals(Arrays.asList("reply zenvivo_nfc connectDevice true"),
        run("call zenvivo_nfc connectDevice {\"cardType\":0}"));
    // With cardType 0 the id comes back as lowercase hex.
    assertEquals(Arrays.asList("9:DecodeCard_Start", "1:04a1b2c3", "9:DecodeCard_End : 04a1b2c3"),
        run("card 04A1B2C3 hello"));
    // Taking the card off sends status 0 with an empty result.
    assertEquals(Arrays.asList("9:ExitCard_Start", "0:", "9:ExitCard_End"), run("card none"));

    assertEquals(Arrays.asList("reply zenvivo_nfc changeCardType true"),
        run("call zenvivo_nfc changeCardType {\"cardType\":1}"));
    String text = "a text over several blocks";
    assertEquals(Arrays.asList("9:DecodeCard_Start", "1:" + text, "9:DecodeCard_End : " + text),
        run("card 0102 " + text));

    assertEquals(Arrays.asList("reply zenvivo_nfc closeDevice true", "-1:"), run("call zenvivo_nfc closeDevice"));
    assertEquals(Collections.emptyList(), run("card none"));
  }
}
