/*
 * Copies a folder picked through a document tree URI into a fresh cache directory and describes
 * the result. run resolves the URI to a DocumentFile, derives a display name and display path, and
 * prepares an empty target folder. NativeAdapters.copyTreeToFiles then fills that folder, and run
 * returns a ProjectDirectoryImport with both names, the tree URI, the local path and the copied
 * count.
 */
package app.runtime;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class ImportProject {
    public final NativeAdapters adapter;
    public final Context context;
    public final Uri uri;

    public ImportProject(GarsatixNativeAdapter adapter, Context context, Uri uri) {
        this.adapter = adapter;
        this.context = context;
        this.uri = uri;
    }

    public final ProjectDirectoryImport run() {
        Context context = this.context;
        Uri uri = this.uri;
        DocumentFile tree = DocumentFile.fromTreeUri(context, uri);
        String displayName = tree.getName();
        // A null or blank display name falls back to "Project".
        if (displayName == null || StringsKt.isBlank(displayName)) {
            displayName = null;
        }
        if (displayName == null) {
            displayName = "Project";
        }
        // The display path is derived from the tree URI, and a blank result falls back to the
        // display name.
        String displayPath = NativeAdapters.treeUriToDisplayPath(uri);
        if (StringsKt.isBlank(displayPath)) {
            displayPath = displayName;
        }
        // The folder sits under project-imports in the cache directory and is named from the
        // sanitized display name plus the current millis. Any leftover with that name is deleted
        // before mkdirs, so the copy starts empty.
        File file = new File(context.getCacheDir(), "project-imports/" + GarsatixNativeAdapter.sanitizeFileName(displayName) + "_" + System.currentTimeMillis());
        if (file.exists()) {
            FilesKt.deleteRecursively(file);
        }
        file.mkdirs();
        int copiedCount = NativeAdapters.copyTreeToFiles(tree, context, file);
        String treeUri = uri.toString();
        String absolutePath = file.getAbsolutePath();
        return new ProjectDirectoryImport(displayName, displayPath, treeUri, absolutePath, copiedCount);
    }
}
