package app.runtime;

/**
 * Small helpers shared by the generated-style equals/hashCode/toString code of the runtime data
 * classes.
 */
public final class DataClassParts {
    private DataClassParts() {
    }

    /** (acc + s.hashCode()) * m; s must be non-null. */
    public static int stringHash(String s, int acc, int m) {
        return (acc + s.hashCode()) * m;
    }

    public static int booleanHash(boolean b, int acc, int m) {
        return (acc + Boolean.hashCode(b)) * m;
    }

    public static StringBuilder builderOf(String a, String b, String c, String d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    public static void appendParts(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a);
        builder.append(b);
        builder.append(c);
        builder.append(d);
    }
}
