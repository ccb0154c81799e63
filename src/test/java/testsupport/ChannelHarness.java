package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the Dart side of a method channel in tests: encodes a call with the standard codec, sends it
 * over the engine's messenger, idles the main looper (where Dispatchers.Main runs) until the reply
 * arrives from whatever thread does the work, and decodes the envelope.
 */
public final class ChannelHarness {
    public static final long TIMEOUT_MS = 30_000;

    private ChannelHarness() {
    }

    /** One decoded reply: a success value, an error envelope, or no reply body (notImplemented). */
    public static final class Reply {
        public final Object value;
        public final String errorCode;
        public final String errorMessage;
        public final Object errorDetails;
        public final boolean notImplemented;

        Reply(Object value, String errorCode, String errorMessage, Object errorDetails, boolean notImplemented) {
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
            this.notImplemented = notImplemented;
        }

        public boolean isError() {
            return errorCode != null;
        }

        /** The success value as a map (throws with the error if the reply was an error). */
        @SuppressWarnings("unchecked")
        public Map<String, Object> map() {
            if (isError()) {
                throw new AssertionError("error reply " + errorCode + ": " + errorMessage);
            }
            return (Map<String, Object>) value;
        }

        /** The "payload" map of a {accepted, surface, message, payload} reply. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> payload() {
            return (Map<String, Object>) map().get("payload");
        }

        public boolean accepted() {
            return Boolean.TRUE.equals(map().get("accepted"));
        }

        @Override
        public String toString() {
            return isError() ? "error(" + errorCode + ", " + errorMessage + ", " + errorDetails + ")"
                    : notImplemented ? "notImplemented" : String.valueOf(value);
        }
    }

    /** A call that has been sent and whose reply may not have arrived yet. */
    public static final class Pending {
        private final AtomicReference<ByteBuffer[]> slot = new AtomicReference<>();

        public boolean done() {
            return slot.get() != null;
        }

        /** Idles the main looper until the reply arrives, then decodes it. */
        public Reply await() {
            return await(TIMEOUT_MS);
        }

        public Reply await(long timeoutMs) {
            idleUntil(this::done, timeoutMs);
            ByteBuffer reply = slot.get()[0];
            if (reply == null) {
                return new Reply(null, null, null, null, true);
            }
            reply.rewind();
            try {
                return new Reply(StandardMethodCodec.INSTANCE.decodeEnvelope(reply), null, null, null, false);
            } catch (FlutterException e) {
                return new Reply(null, e.code, e.getMessage(), e.details, false);
            }
        }
    }

    public static BinaryMessenger messenger(Activity activity) {
        return ((FlutterActivity) activity).getFlutterEngine().getDartExecutor();
    }

    public static ByteBuffer encode(String method, Object arguments) {
        ByteBuffer message = StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments));
        message.rewind();
        return message;
    }

    /** Sends a call and returns at once; the main looper is idled once so the handler has run. */
    public static Pending send(BinaryMessenger messenger, String channel, String method, Object arguments) {
        Pending pending = new Pending();
        messenger.send(channel, encode(method, arguments), reply -> pending.slot.set(new ByteBuffer[]{reply}));
        shadowOf(Looper.getMainLooper()).idle();
        return pending;
    }

    public static Pending send(Activity activity, String channel, String method, Object arguments) {
        return send(messenger(activity), channel, method, arguments);
    }

    /** Sends a call and waits for its reply. */
    public static Reply call(BinaryMessenger messenger, String channel, String method, Object arguments) {
        return send(messenger, channel, method, arguments).await();
    }

    public static Reply call(Activity activity, String channel, String method, Object arguments) {
        return call(messenger(activity), channel, method, arguments);
    }

    /**
     * Answers the activity the code under test started for a result, as the system would: takes the
     * next started-for-result intent and delivers resultCode and data to the activity. Returns the
     * intent that had been started, so a test can check it.
     */
    public static Intent answerActivityResult(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("no activity was started for a result");
        }
        shadow.receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    /**
     * Sets the app's all-files access (MANAGE_EXTERNAL_STORAGE) as the user would in the system
     * settings: Environment.isExternalStorageManager() reads the app op, and under Robolectric it
     * also needs one external storage directory to be listed.
     */
    public static void allFilesAccess(Context context, boolean allowed) {
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                context.getApplicationInfo().uid, context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Idles the main looper until the condition holds, sleeping between rounds for background work. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no reply within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
