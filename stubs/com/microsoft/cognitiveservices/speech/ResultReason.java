// Stand-in for the Microsoft Speech SDK's result reasons (its synthesis runs on Microsoft's cloud,
// which can't be had here): the two a synthesis ends with.
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    Canceled,
    SynthesizingAudioCompleted
}
