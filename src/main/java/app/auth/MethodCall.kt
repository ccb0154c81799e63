package app.auth

/** The Flutter method call that NativeAdapterHandler dispatches, under the name it imports. */
typealias MethodCall = io.flutter.plugin.common.MethodCall
