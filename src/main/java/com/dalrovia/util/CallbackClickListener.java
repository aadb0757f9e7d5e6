/*
 * Adapts a Kotlin no-argument function to a view click listener, so UiUtil.makeUrl can attach a
 * callback to an underlined TextView.
 */
package com.dalrovia.util;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class CallbackClickListener implements View.OnClickListener {
    private final Function0<Unit> onClick;

    CallbackClickListener(Function0<Unit> onClick) {
        this.onClick = onClick;
    }

    @Override
    public final void onClick(View view) {
        this.onClick.invoke();
    }
}
