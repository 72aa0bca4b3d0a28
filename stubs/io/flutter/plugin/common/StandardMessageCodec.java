// Stand-in for Flutter's StandardMessageCodec (the Flutter engine is the host and is not served
// here): Integer or Long, Double, String, Boolean, byte[], ArrayList, HashMap and null.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
