/*
 * Adapts a Kotlin two-argument function to OkHttp's Authenticator, so HttpConnectionHandler can
 * supply its challenge logic as a lambda. A null result from the function tells OkHttp to give up
 * authenticating.
 */
package com.dalrovia.droidcontrol.proto;

import javax.annotation.Nullable;

import kotlin.jvm.functions.Function2;
import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

final class RouteAuthenticator implements Authenticator {
    private final Function2<? super Route, ? super Response, ? extends Request> delegate;

    RouteAuthenticator(Function2<? super Route, ? super Response, ? extends Request> delegate) {
        super();
        this.delegate = delegate;
    }

    @Nullable
    public final Request authenticate(@Nullable Route route, Response response) {
        return (Request)this.delegate.invoke(route, response);
    }

}
