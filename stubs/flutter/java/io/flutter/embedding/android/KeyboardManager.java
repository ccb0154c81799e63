// Stand-in for the Flutter embedding (io.flutter, not served by any registry reached here): only the members the app calls.
package io.flutter.embedding.android;

/** Only the key event callback type, which ApkChannelHandler calls. */
public final class KeyboardManager {
    private KeyboardManager() {
    }

    public interface Responder {
        interface OnKeyEventHandledCallback {
            void onKeyEventHandled(boolean canHandleEvent);
        }
    }
}
