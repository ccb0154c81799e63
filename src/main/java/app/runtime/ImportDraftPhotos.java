/*
 * Copies the content URIs carried by an Intent into the app's private files area and reports each
 * copy as JSON. run gathers URIs from the clip data and then the data field, drops repeats, and
 * for each one requests a read grant, looks up a display name, builds a file name and streams the
 * content into the draft-photos folder. Each successful copy adds an object with the stored path,
 * the chosen name and the source URI. A failure other than the permission request ends the whole
 * run.
 */
package app.runtime;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.text.StringsKt;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImportDraftPhotos {
    public final NativeAdapters adapter;
    public final Context context;
    public final Intent intent;

    public ImportDraftPhotos(GarsatixNativeAdapter adapter, Context context, Intent intent) {
        this.adapter = adapter;
        this.context = context;
        this.intent = intent;
    }

    public final JSONArray run() {
        try {
            JSONArray photos = new JSONArray();
            Context context = this.context;
            // mkdirs creates missing parents and its result is not checked, so a failure only
            // surfaces when the FileOutputStream below cannot open its file.
            File directory = new File(context.getFilesDir(), "mobile_agent/draft-photos");
            directory.mkdirs();
            ArrayList uris = new ArrayList();
            Intent intent = this.intent;
            // Clip items come first, in their own order, and items without a URI are skipped. The
            // data URI, if any, is appended after them.
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                int itemCount = clipData.getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    if (item != null) {
                        Uri uri = item.getUri();
                        if (uri != null) {
                            uris.add(uri);
                        }
                    }
                }
            }
            Uri data = intent.getData();
            if (data != null) {
                uris.add(data);
            }
            // Repeats are detected by the URI's string form and the first occurrence wins, so a
            // URI present both in the clip data and as the data field is imported once, at its
            // clip position.
            HashSet seen = new HashSet();
            ArrayList<Uri> uniqueUris = new ArrayList();
            for (Object candidate : uris) {
                if (seen.add(((Uri) candidate).toString())) {
                    uniqueUris.add((Uri) candidate);
                }
            }
            int index = 0;
            for (Uri uri : uniqueUris) {
                int nextIndex = index + 1;
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                try {
                    // This flag requests a persistable read grant. The error is handed to ResultKt.createFailure
                    // rather than rethrown here.
                    context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Throwable permissionError) {
                    ResultKt.createFailure(permissionError);
                }
                String name = null;
                // Only the display-name column is requested. A null cursor, an empty result or a
                // missing column leaves name null, while a present column holding null gives an
                // empty string.
                Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                if (cursor != null) {
                    try {
                        int columnIndex;
                        if (cursor.moveToFirst() && (columnIndex = cursor.getColumnIndex("_display_name")) >= 0) {
                            name = cursor.getString(columnIndex);
                            if (name == null) {
                                name = "";
                            }
                        }
                    } catch (Throwable queryError) {
                        // Closes the cursor with the original error attached, then rethrows it. On
                        // success the cursor is closed just below instead.
                        try {
                            throw queryError;
                        } catch (Throwable rethrown) {
                            CloseableKt.closeFinally(cursor, queryError);
                            throw rethrown;
                        }
                    }
                    cursor.close();
                }
                if (name == null) {
                    name = uri.getLastPathSegment();
                    if (name == null) {
                        name = "";
                    }
                }
                // A blank name becomes photo_<millis>_<index>, which has no dot and so takes .jpg
                // below.
                String fileName = StringsKt.isBlank(name) ? "photo_" + System.currentTimeMillis() + "_" + index : name;
                int extensionDot = fileName.lastIndexOf('.');
                // The extension keeps its dot. "scan.tar.PNG" gives ".PNG", while "notes." (dot at
                // the end) and "scan" (no dot) both get ".jpg".
                String extension = (extensionDot == -1 || extensionDot == fileName.length() - 1) ? ".jpg" : fileName.substring(extensionDot);
                Pattern unsafe = Pattern.compile("[^A-Za-z0-9.]");
                // Strips everything but ASCII letters, digits and dots, so ".jp-g" becomes ".jpg".
                String cleanExtension = unsafe.matcher(extension).replaceAll("");
                if (StringsKt.isBlank(cleanExtension)) {
                    cleanExtension = ".jpg";
                }
                // Everything before the last dot, so "scan.tar.PNG" yields "scan.tar". A name
                // without a dot is used whole.
                int baseDot = fileName.lastIndexOf('.');
                String baseName;
                if (baseDot == -1) {
                    baseName = fileName;
                } else {
                    baseName = fileName.substring(0, baseDot);
                }
                String safeName = NativeAdapters.sanitizeFileName(baseName);
                if (StringsKt.isBlank(safeName)) {
                    safeName = "photo";
                }
                // The millis and index prefix keeps two copies with the same base name apart. The
                // index counts every unique URI, including skipped ones.
                File target = new File(directory, System.currentTimeMillis() + "_" + index + "_" + safeName + cleanExtension);
                // A null stream skips the URI: no file, no JSON entry, though the index still
                // advances.
                InputStream input = context.getContentResolver().openInputStream(uri);
                if (input != null) {
                    try {
                        FileOutputStream output = new FileOutputStream(target);
                        try {
                            ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        } catch (Throwable copyError) {
                            try {
                                throw copyError;
                            } finally {
                                CloseableKt.closeFinally(output, copyError);
                            }
                        }
                        output.close();
                    } catch (Throwable writeError) {
                        try {
                            throw writeError;
                        } finally {
                            CloseableKt.closeFinally(input, writeError);
                        }
                    }
                    input.close();
                    // name records fileName before sanitizing, that is the display name, the last
                    // path segment or the generated photo_ name, while path points at the stored
                    // copy.
                    photos.put(new JSONObject().put("path", target.getAbsolutePath()).put("name", fileName).put("uri", uri.toString()));
                }
                index = nextIndex;
            }
            return photos;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
