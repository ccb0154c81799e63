package helpers;

/** support.Closeables' stringHash under the name the import data classes call. */
public final class Closeables {
    private Closeables() {
    }

    public static int mix(String s, int acc, int m) {
        return app.runtime.DataClassParts.stringHash(s, acc, m);
    }
}
