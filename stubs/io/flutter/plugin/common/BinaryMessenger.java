// Stand-in for the Flutter engine's messenger: the host side keeps each channel's handler by name.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
