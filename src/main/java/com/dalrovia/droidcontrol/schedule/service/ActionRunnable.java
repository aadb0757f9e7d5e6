/*
 * Adapts a Kotlin zero-argument function into a Runnable that calls it when run and discards its
 * result.
 */
package com.dalrovia.droidcontrol.schedule.service;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class ActionRunnable<T> implements Runnable {
    private final Function0<? extends T> action;

    ActionRunnable(Function0<? extends T> action) {
        this.action = action;
    }

    @Override
    public final void run() {
        // Throws if the action returns null.
        Intrinsics.checkNotNullExpressionValue(this.action.invoke(), "invoke(...)");
    }
}
