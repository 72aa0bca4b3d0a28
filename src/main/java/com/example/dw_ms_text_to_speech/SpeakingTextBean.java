/*
 * Holds one queued text and the call result answered when it ends.
 */
package com.example.dw_ms_text_to_speech;

import io.flutter.plugin.common.MethodChannel;

class SpeakingTextBean {
    String speakingTxt;
    MethodChannel.Result methodCallResult;
}
