/*
 * Drives the app's method channels from a JVM test under Robolectric, acting as the Dart side. run
 * reads the JSON script, can register a folder-backed documents provider and seed files, then
 * passes each call step through resolve and into perform. resolve fills ${...} placeholders from
 * app directories and from earlier replies. perform applies host state such as permissions and
 * all-files access, then calls send, repeating until a chosen reply field matches. send encodes
 * the call, drains the main looper, feeds back any activity or permission result, and polls until
 * the reply callback fires or the timeout passes.
 */
package example;

import ai.garsatix.mobile.MainActivity;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import androidx.startup.InitializationProvider;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import stubs.documents.FolderDocumentsProvider;
import stubs.keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the Dart side. It starts MainActivity under Robolectric, sends the method
 * calls listed in a JSON file (-Dexample.calls=FILE) over the engine's messenger, answers the
 * activity or permission result a call asks for, waits for each reply and prints it as JSON.
 * See README.md for the file format.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    /**
     * Sentinel that no decoded value can equal, not even null, so a call that succeeded with a
     * null result is told apart from one that has not answered yet.
     */
    private static final Object NO_REPLY = new Object();
    /**
     * Static so resolve can read it. It is set in run before files and calls are resolved, and
     * stays null when the script has no documentsRoot; relative file names then resolve against
     * the working directory, as new File(null, path) does.
     */
    private static File documentsRoot;

    @Test
    public void run() throws Exception {
        // Without the property the test returns at once, so it passes and does nothing.
        String file = System.getProperty("example.calls");
        if (file == null) {
            return;
        }
        JSONObject script = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        // Installed before the activity is built, so code that runs during setup already finds it.
        AndroidKeyStoreProvider.install();
        // Android creates the manifest's InitializationProvider at start, and it initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "ai.garsatix.mobile.androidx-startup");
        // setup() takes the activity through create, start and resume, so the Flutter engine and
        // its channels exist before any call is sent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Index i holds step i's reply, and resolve reads it as rI. A step can therefore refer
        // only to earlier steps; a later index throws IndexOutOfBoundsException.
        List<Object> replies = new ArrayList<>();
        if (script.has("documentsRoot")) {
            // The root is itself resolved, so it may be written as ${filesDir}/docs. All-files
            // access then starts out denied until a step changes it.
            documentsRoot = new File((String) resolve(script.getString("documentsRoot"), activity, replies));
            FolderDocumentsProvider.register(documentsRoot);
            allFilesAccess(activity, false);
        }
        JSONObject files = script.optJSONObject("files");
        // Each key is a file name, resolved the same way; the content is written as given. A
        // leading "/" makes the name absolute, otherwise it is taken under documentsRoot.
        for (Iterator<String> names = files == null ? null : files.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            String path = (String) resolve(name, activity, replies);
            File target = path.startsWith("/") ? new File(path) : new File(documentsRoot, path);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), files.getString(name).getBytes(StandardCharsets.UTF_8));
        }
        JSONArray calls = script.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject step = calls.getJSONObject(i);
            // The step is turned into plain maps and lists before resolving, so placeholders
            // anywhere in the arguments are filled.
            Object resolved = resolve(toJava(step), activity, replies);
            @SuppressWarnings("unchecked")
            Map<String, Object> call = (Map<String, Object>) resolved;
            // Blocks until the reply arrives, the repeat condition is met or the deadline passes.
            Object reply = perform(activity, call);
            replies.add(reply);
            JSONObject line = new JSONObject();
            line.put("step", i);
            line.put("channel", call.get("channel"));
            line.put("method", call.get("method"));
            // wrap turns maps, collections and arrays into JSON values, so a structured reply
            // prints as nested JSON and not as a Java toString.
            line.put("reply", JSONObject.wrap(reply));
            System.out.println(line.toString());
        }
        // Tears the activity down in lifecycle order once every step has run.
        controller.pause().stop().destroy();
    }

    /** Sends one call (repeating it while "repeatUntil" is not met) and returns its decoded reply. */
    @SuppressWarnings("unchecked")
    public static Object perform(MainActivity activity, Map<String, Object> call) throws Exception {
        // Optional delay before the call. A missing or non-numeric sleepMs means 0.
        sleep(number(call.get("sleepMs"), 0));
        Map<String, Object> host = (Map<String, Object>) call.get("host");
        if (host != null) {
            // Host state is changed before the call is sent, so the handler sees it while it runs.
            if (host.containsKey("canRequestPackageInstalls")) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(Boolean.TRUE.equals(host.get("canRequestPackageInstalls")));
            }
            if (host.containsKey("allFilesAccess")) {
                allFilesAccess(activity, Boolean.TRUE.equals(host.get("allFilesAccess")));
            }
            // A missing list grants nothing. Each entry must be a permission name string.
            for (Object permission : host.containsKey("grantPermissions") ? (List<Object>) host.get("grantPermissions") : new ArrayList<>()) {
                shadowOf(activity.getApplication()).grantPermissions((String) permission);
            }
        }
        // Taken from the raw step, so its strings are compared as written. The reply field at
        // "path" is passed through String.valueOf and looked up in "in": for {path: "state", in:
        // ["done"]}, a reply {state: "done"} stops the loop, a number 8 matches "8", and a missing
        // field matches "null".
        Map<String, Object> until = (Map<String, Object>) call.get("repeatUntil");
        // One timeout, 60000 ms by default, serves both as each send's wait and as the deadline of
        // the whole repeat loop.
        long timeout = number(call.get("timeoutMs"), 60000);
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            Object reply = send(activity, (String) call.get("channel"), (String) call.get("method"),
                    call.get("arguments"), (Map<String, Object>) call.get("activityResult"),
                    (Map<String, Object>) call.get("permissionResult"), timeout);
            // When the deadline has passed, the last reply is returned as it is, not as an error.
            if (until == null || ((List<Object>) until.get("in")).contains(String.valueOf(path(reply, (String) until.get("path"))))
                    || System.currentTimeMillis() > deadline) {
                return reply;
            }
            // Waits everyMs (500 by default) between attempts.
            sleep(number(until.get("everyMs"), 500));
        }
    }

    /**
     * Sends a method call over the engine's messenger as Dart would, answers the activity or
     * permission result when one is given, and waits for the reply: a value, a map
     * {error: {code, message, details}} or the string "notImplemented".
     */
    public static Object send(MainActivity activity, String channel, String method, Object arguments,
            Map<String, Object> activityResult, Map<String, Object> permissionResult, long timeoutMs) {
        // The reply callback writes this and the wait loop below reads it.
        AtomicReference<Object> reply = new AtomicReference<>(NO_REPLY);
        // Encoded with the standard codec, the same format a Dart MethodChannel sends.
        ByteBuffer message = StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments));
        activity.getFlutterEngine().getDartExecutor().send(channel, message, bytes -> {
            // A null reply is what the messenger delivers when a handler answers notImplemented or
            // the channel has no handler.
            if (bytes == null) {
                reply.set("notImplemented");
                return;
            }
            try {
                // decodeEnvelope returns the success value, or throws FlutterException for an
                // error envelope, which is turned into the error map below.
                reply.set(StandardMethodCodec.INSTANCE.decodeEnvelope(bytes));
            } catch (FlutterException e) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("code", e.code);
                error.put("message", e.getMessage());
                error.put("details", e.details);
                reply.set(java.util.Collections.singletonMap("error", error));
            }
        });
        // Running the queued main-looper tasks lets the handler run and start any activity for
        // result before it is looked up.
        idle();
        if (activityResult != null) {
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            // Applied before the result is delivered, so the code that handles the result already
            // reads the new state.
            if (activityResult.containsKey("allFilesAccess")) {
                // The user changed all-files access on the settings screen before coming back.
                allFilesAccess(activity, Boolean.TRUE.equals(activityResult.get("allFilesAccess")));
            }
            // With no activity started for result, the given result is dropped without notice.
            if (started != null) {
                shadow.receiveResult(started.intent, resultCode(activityResult.get("resultCode")), resultData(activityResult));
            }
        }
        if (permissionResult != null) {
            String permission = (String) permissionResult.get("permission");
            // Only a literal true grants. A missing or non-boolean value counts as denied.
            boolean granted = Boolean.TRUE.equals(permissionResult.get("granted"));
            if (granted) {
                shadowOf(activity.getApplication()).grantPermissions(permission);
            }
            // The answer goes to the permission activity requestPermissions started, which ends that request.
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null) {
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1}));
            }
        }
        // A separate deadline from perform's, starting after the results have been delivered.
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Keeps draining the looper every 10 ms, so a reply that the handler posts later is still
        // delivered.
        while (reply.get() == NO_REPLY && System.currentTimeMillis() < deadline) {
            idle();
            sleep(10);
        }
        // Gives the string "noReply" when nothing arrived before the deadline.
        return reply.get() == NO_REPLY ? "noReply" : reply.get();
    }

    /** Environment.isExternalStorageManager() reads the app op (and wants an external directory). */
    private static void allFilesAccess(Activity activity, boolean allowed) {
        ShadowEnvironment.addExternalDir("storage");
        // The op, uid and package name together pick this app's entry. A denial is recorded as
        // MODE_IGNORED.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                activity.getApplicationInfo().uid, activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    public static void idle() {
        // Runs every main-looper task that is due now; tasks scheduled for later are left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * null or "ok" gives RESULT_OK (-1) and "canceled" gives RESULT_CANCELED (0). A number is used
     * as is, e.g. 5 gives 5; any other value falls back to 0, which equals RESULT_CANCELED.
     */
    private static int resultCode(Object code) {
        if ("ok".equals(code) || code == null) {
            return Activity.RESULT_OK;
        }
        if ("canceled".equals(code)) {
            return Activity.RESULT_CANCELED;
        }
        return (int) number(code, 0);
    }

    /** Builds the result Intent: "uri" as data, "uris" as clip data, "results" as recognizer results. */
    @SuppressWarnings("unchecked")
    private static Intent resultData(Map<String, Object> result) {
        Intent data = new Intent();
        if (result.get("uri") != null) {
            data.setData(Uri.parse((String) result.get("uri")));
        }
        List<Object> uris = (List<Object>) result.get("uris");
        if (uris != null && !uris.isEmpty()) {
            // The first URI creates the clip with an empty label and the rest are added as items,
            // so ["a", "b"] gives a clip of two items.
            ClipData clip = ClipData.newRawUri("", Uri.parse((String) uris.get(0)));
            for (int i = 1; i < uris.size(); i++) {
                clip.addItem(new ClipData.Item(Uri.parse((String) uris.get(i))));
            }
            data.setClipData(clip);
        }
        List<Object> results = (List<Object>) result.get("results");
        if (results != null) {
            ArrayList<String> texts = new ArrayList<>();
            for (Object text : results) {
                texts.add((String) text);
            }
            data.putStringArrayListExtra("android.speech.extra.RESULTS", texts);
        }
        return data;
    }

    /**
     * Replaces ${dataDir}, ${filesDir}, ${cacheDir}, ${externalFilesDir}, ${documentsRoot},
     * ${treeUri:PATH} and ${documentUri:PATH}
     * (URIs of the documents stand-in) and ${rN.path.in.reply} in strings.
     */
    @SuppressWarnings("unchecked")
    private static Object resolve(Object value, Activity activity, List<Object> replies) {
        // String.matches requires the whole string to be one reply reference. For example
        // "${r2.id}", where step 2 replied {id: 17}, yields the number 17, not "17".
        if (value instanceof String && ((String) value).matches("\\$\\{r\\d+\\.[^}]+}")) {
            // A string that is only a reply field keeps the field's type (a download id stays a number).
            String name = ((String) value).substring(2, ((String) value).length() - 1);
            int dot = name.indexOf('.');
            // The digits after "r" up to the first dot pick the reply, and the rest is the field
            // path.
            return path(replies.get(Integer.parseInt(name.substring(1, dot))), name.substring(dot + 1));
        }
        if (value instanceof String) {
            // Inside longer text, each ${...} is replaced and the result is always a string.
            Matcher matcher = Pattern.compile("\\$\\{([^}]+)}").matcher((String) value);
            StringBuffer out = new StringBuffer();
            while (matcher.find()) {
                String name = matcher.group(1);
                String replacement;
                if (name.startsWith("treeUri:")) {
                    // 8 and 12 are the lengths of the "treeUri:" and "documentUri:" prefixes.
                    replacement = FolderDocumentsProvider.treeUri(name.substring(8)).toString();
                } else if (name.startsWith("documentUri:")) {
                    replacement = FolderDocumentsProvider.documentUri(name.substring(12)).toString();
                } else if (name.equals("dataDir")) {
                    replacement = activity.getDataDir().getAbsolutePath();
                } else if (name.equals("documentsRoot")) {
                    replacement = documentsRoot.getAbsolutePath();
                } else if (name.equals("filesDir")) {
                    replacement = activity.getFilesDir().getAbsolutePath();
                } else if (name.equals("cacheDir")) {
                    replacement = activity.getCacheDir().getAbsolutePath();
                } else if (name.equals("externalFilesDir")) {
                    replacement = activity.getExternalFilesDir(null).getAbsolutePath();
                } else {
                    // Any other name is read as a reply reference: "${r0}" gives the whole reply
                    // and "${r0.a.b}" a field. A name that is not r followed by digits throws
                    // NumberFormatException and ends the run.
                    int dot = name.indexOf('.');
                    Object reply = replies.get(Integer.parseInt(name.substring(1, dot < 0 ? name.length() : dot)));
                    // String.valueOf turns a missing field into the text "null".
                    replacement = String.valueOf(dot < 0 ? reply : path(reply, name.substring(dot + 1)));
                }
                // quoteReplacement keeps "$" and "\" in paths and URIs literal instead of being
                // read as group references.
                matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(out);
            return out.toString();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                // repeatUntil is copied unresolved, so placeholders in it are not replaced.
                map.put(entry.getKey(), entry.getKey().equals("repeatUntil") ? entry.getValue() : resolve(entry.getValue(), activity, replies));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(resolve(item, activity, replies));
            }
            return list;
        }
        // Numbers, booleans and null pass through unchanged.
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object path(Object value, String path) {
        // Each dot-separated key descends only into a map. A list or scalar on the way gives null:
        // "a.b" on {a: {b: 3}} gives 3, and on {a: [1]} gives null.
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
        }
        return value;
    }

    /** JSON to the values the standard codec carries (Map, List, String, Boolean, Integer, Long, Double). */
    private static Object toJava(Object json) {
        // A LinkedHashMap keeps the keys in the order the JSON object iterates them.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes a Java null, so the codec sends a null value and not the
        // sentinel object.
        return json == JSONObject.NULL ? null : json;
    }

    private static long number(Object value, long fallback) {
        // Only Number values count. A string such as "500" or null gives the fallback, and a
        // double is truncated, e.g. 2.7 gives 2.
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns early instead of throwing.
            Thread.currentThread().interrupt();
        }
    }
}
