// Stand-in for Flutter's MessageCodec (the Flutter engine is the host and is not served here):
// messages pass as Java values, so a codec only names the kind of values a channel takes.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
