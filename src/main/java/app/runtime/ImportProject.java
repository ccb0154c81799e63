package app.runtime;

import K0.p;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Copies a picked document tree into a new cache directory and reports the copy as a
 * ProjectDirectoryImport.
 */
public final class ImportProject extends E0.g_2 implements p {
    public final NativeAdapters adapter;
    public final Context context;
    public final Uri uri;

    public ImportProject(NativeAdapters adapter, Context context, Uri uri, C0.d_2 continuation) {
        super(2, continuation);
        this.adapter = adapter;
        this.context = context;
        this.uri = uri;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        return ((ImportProject) f((C0.d_2) continuation, scope)).g(z0.g_2.a);
    }

    @Override
    public final C0.d_2 f(C0.d_2 continuation, Object value) {
        return new ImportProject(this.adapter, this.context, this.uri, continuation);
    }

    @Override
    public final Object g(Object result) {
        a.a_2.J(result);
        Context context = this.context;
        Uri uri = this.uri;
        Y.c_2 tree = Y.c_2.c(context, uri);
        String displayName = tree.f();
        // A null display name, or one P0.e_2.T accepts, falls back to "Project".
        if (displayName == null || P0.e_2.T(displayName)) {
            displayName = null;
        }
        if (displayName == null) {
            displayName = "Project";
        }
        String displayPath = NativeAdapters.treeUriToDisplayPath(uri);
        // When the tree URI gives no usable display path, the display name is shown instead.
        if (P0.e_2.T(displayPath)) {
            displayPath = displayName;
        }
        // The millisecond suffix gives each import its own directory under project-imports/.
        File file = new File(context.getCacheDir(), I0.a_2.j("project-imports/", NativeAdapters.sanitizeFileName(displayName) + "_" + System.currentTimeMillis()));
        if (file.exists()) {
            H0.l_2.A(file);
        }
        file.mkdirs();
        // The copied count is reported exactly as copyTreeToFiles returns it.
        int copiedCount = NativeAdapters.copyTreeToFiles(tree, context, file);
        String treeUri = uri.toString();
        String absolutePath = file.getAbsolutePath();
        return new ProjectDirectoryImport(displayName, displayPath, treeUri, absolutePath, copiedCount);
    }
}
