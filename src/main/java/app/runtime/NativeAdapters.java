package app.runtime;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/** The native adapter plugin as the import jobs see it: its static tree and file-name helpers. */
public interface NativeAdapters {
    static String treeUriToDisplayPath(Uri treeUri) {
        return GarsatixNativeAdapter.treeUriToDisplayPath(treeUri);
    }

    static String sanitizeFileName(String value) {
        return GarsatixNativeAdapter.sanitizeFileName(value);
    }

    static int copyTreeToFiles(DocumentFile sourceDir, Context context, File targetDir) {
        return GarsatixNativeAdapter.copyTreeToFiles(sourceDir, context, targetDir);
    }
}
