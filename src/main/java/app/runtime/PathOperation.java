/*
 * Adapts two java.nio Files calls on a Path to a one-argument callback; exceptions from either,
 * checked ones included, reach the caller as thrown.
 */
package app.runtime;

import java.nio.file.Files;
import java.nio.file.Path;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PathOperation implements Function1 {
    public final int mode;

    public PathOperation(int mode) {
        this.mode = mode;
    }

    // Mode 0 tests for a symbolic link, any other mode deletes the path.
    @Override
    public final Object invoke(Object value) {
        try {
            Path path = (Path) value;
            switch (this.mode) {
                case 0:
                    // isSymbolicLink does not follow links and gives false for a path that does
                    // not exist.
                    return Boolean.valueOf(Files.isSymbolicLink(path));
                default:
                    // A missing path is not an error; a non-empty directory throws
                    // DirectoryNotEmptyException.
                    Files.deleteIfExists(path);
                    return Unit.INSTANCE;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
