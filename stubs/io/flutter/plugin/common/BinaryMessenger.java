// Stand-in for Flutter's BinaryMessenger (the Flutter engine is the host and is not served here).
// Messages are the standard codec's Java values, passed as they are, with no byte encoding: a
// method call is a MethodCall and its reply goes to a MethodChannel.Result.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Receives what the Dart side sends on one channel. */
    interface MessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }

    /** Native to Dart; the reply may be null. */
    void send(String channel, Object message, MethodChannel.Result reply);

    void setMessageHandler(String channel, MessageHandler handler);
}
