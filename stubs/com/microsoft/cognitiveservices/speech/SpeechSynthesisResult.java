// Stand-in for the Microsoft Speech SDK's synthesis result (its synthesis runs on Microsoft's
// cloud, which can't be had here): how a SpeakText ended. It stays readable after close().
package com.microsoft.cognitiveservices.speech;

public class SpeechSynthesisResult {
    private final ResultReason reason;

    SpeechSynthesisResult(ResultReason reason) {
        this.reason = reason;
    }

    public ResultReason getReason() {
        return reason;
    }

    public void close() {
    }
}
