// Stand-in for the Microsoft Speech SDK (its synthesis runs on Microsoft's cloud, which the key and
// region pick and which can't be had here). See SpeechSynthesizer for what speaking does.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    final String subscriptionKey;
    final String region;
    String voiceName = "";

    private SpeechConfig(String subscriptionKey, String region) {
        this.subscriptionKey = subscriptionKey;
        this.region = region;
    }

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig(subscriptionKey, region);
    }

    public void setSpeechSynthesisVoiceName(String value) {
        voiceName = value;
    }
}
