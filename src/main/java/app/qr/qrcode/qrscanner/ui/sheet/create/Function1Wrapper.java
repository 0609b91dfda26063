package app.qr.qrcode.qrscanner.ui.sheet.create;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import kotlin.jvm.functions.Function1;

/**
 * A wrapper which is just used to expose a Kotlin function as an RxJava function.
 */
final class Function1Wrapper implements Function {
    private final Function1 mapper; //kotlin function

    Function1Wrapper(Function1 mapper) {

        this.mapper = mapper;
    }

    /**
     * Hands the item straight to the Kotlin function and returns its result unchanged. Raw types
     * let any input and output types through.
     */
    @Override
    public final Object apply(@NonNull Object t) {

        return this.mapper.invoke(t);
    }
}
