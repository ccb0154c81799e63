package functions;

import kotlin.jvm.functions.Function1;

/** A one-argument Kotlin function whose body is written as accept. */
public interface Callback extends Function1<Object, Object> {
    Object accept(Object value);

    @Override
    default Object invoke(Object value) {
        return accept(value);
    }
}
