/*
 * Callback interface whose methods are all defaults that do nothing, so an implementer overrides
 * only the events it needs; the volume, partial and result callbacks receive their data as
 * arguments.
 */
package com.example.flutter_baidu_speech_plugin;

import java.util.List;

public interface AsrListener {

    default void asrReady() {

    }

    default void asrAudio() {

    }


    default void asrBegin() {

    }

    default void asrEnd() {

    }


    default void asrFinish() {

    }

    default void asrExit() {

    }

    default void asrErrorFinish() {

    }


    default void asrVolume(int volume, int volumePercent) {

    }

    default void asrPartial(String value) {

    }

    default void asrPartialResult(List<String> data) {

    }

    default void asrFinalResult(List<String> data) {

    }

}
