// Stand-in for Flutter's DartExecutor (the Flutter engine is the host and is not served here).
// It is the binary messenger between the channels and the Dart side, which here is the start's
// console or a test: dispatch() is a call from Dart, and what native code sends goes to the
// DartSide. Both directions run on the main thread; a reply from another thread is posted there.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side: receives native-to-Dart calls and events. */
    public interface DartSide {
        void receive(String channel, Object message, MethodChannel.Result reply);
    }

    private final Map<String, MessageHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DartSide dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, Object message, MethodChannel.Result reply) {
        onMain(() -> {
            if (dartSide != null) dartSide.receive(channel, message, reply);
        });
    }

    /** A message from Dart; with no handler on the channel, the reply is notImplemented. */
    public void dispatch(String channel, Object message, MethodChannel.Result reply) {
        MethodChannel.Result mainReply = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                onMain(() -> reply.success(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                onMain(() -> reply.error(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                onMain(reply::notImplemented);
            }
        };
        onMain(() -> {
            MessageHandler handler = handlers.get(channel);
            if (handler == null) mainReply.notImplemented();
            else handler.onMessage(message, mainReply);
        });
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }
}
