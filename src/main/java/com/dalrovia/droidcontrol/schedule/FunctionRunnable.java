/*
 * Adapts a Kotlin Function0 to Runnable. run invokes the block, drops its result, and fails if the
 * block returns null.
 */
package com.dalrovia.droidcontrol.schedule;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class FunctionRunnable implements Runnable {
    private final Function0 block;

    FunctionRunnable(Function0 block) {
        this.block = block;
    }

    @Override
    public final void run() {
        Intrinsics.checkNotNullExpressionValue(this.block.invoke(), "invoke(...)");
    }
}
