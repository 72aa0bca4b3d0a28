/*
 * Callback interface of no-op defaults; only wakeUpSuccess receives a value.
 */
package com.example.flutter_baidu_speech_plugin;

public interface WakeUpListener {

    default void wakeAudio() {

    }


    default void wakeUpSuccess(String value) {

    }

    default void wakeUpError() {

    }

    default void wakeUpStop() {

    }






}
