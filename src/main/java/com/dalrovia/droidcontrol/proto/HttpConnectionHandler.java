/*
 * Sends each string value as an HTTP GET to the configured base URL with the value appended. The
 * request runs on a cached thread pool, so write returns before the response arrives. Connecting
 * and disconnecting only flip the running flag, reads always fail with an IOException, and only
 * String values are accepted. Basic credentials from the URL are sent only after the server issues
 * a challenge.
 */
package com.dalrovia.droidcontrol.proto;

import app.profile.model.Datapoint;
import app.profile.model.Profile;
import app.profile.model.StringDatapoint;
import app.profile.model.UrlResource;
import kotlin.jvm.functions.Function2;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public final class HttpConnectionHandler extends ConnectionHandler {

    protected void sendHttpRequest(final StringDatapoint address, Object value) throws IOException {
        if (!isRunning()) {
            throw new IOException("Not running");
        }
        HttpUrl url = HttpUrl.parse(baseUrl + value);
        if (url == null) {
            return;
        }
        // Credentials embedded in the URL are kept out of the log
        final HttpUrl loggedUrl = url.newBuilder().username("").password("").build();
        getLogger().debug("Sending HTTP request to " + loggedUrl);
        executor.submit((Runnable)(new Runnable() {
            public final void run() {
                try {
                    // OkHttp calls this on an auth challenge. If the failed request already
                    // carried Authorization, it returns null so OkHttp stops; otherwise it retries
                    // once with Basic credentials taken from the URL's username and password.
                    Function2<Route, Response, Request> authenticator = new Function2<Route, Response, Request>() {
                        public final Request invoke(Route route, Response response) {
                            Request request;
                            if(response.request().header("Authorization") != null) {
                                request = null;
                            } else {
                                String credentials = Credentials.basic(url.username(), url.password());
                                request = response.request().newBuilder().header("Authorization", credentials).build();
                            }

                            return request;
                        }
                    };

                    Request requestAuth = new Request.Builder().url(url).build();

                        // Execute the request and get response
                        OkHttpClient client = (new OkHttpClient.Builder()).authenticator(new RouteAuthenticator(authenticator)).build();
                        // try-with-resources closes the response even when the status check
                        // throws, which releases its connection.
                        try (Response response = client.newCall(requestAuth).execute()) {
                            if (!response.isSuccessful()) {
                                throw new IOException("Error sending request, response code: " + response.code() + "\nResponse: " + response.body());
                            }
                            getLogger().trace("Request successful.\n" + response.body());
                        }
                } catch (IOException e) {
                    getLogger().warn("Error sending HTTP request to " + loggedUrl, e);
                }

            }
        }));
    }

    /**
     * sneakyThrow lets this throw a checked IOException from a method that declares none.
     */
    protected void rejectRead(StringDatapoint address) {
        throw sneakyThrow(new IOException("Cannot read from HTTP connection"));
    }

    @Override
    public boolean accepts(Datapoint address, Object value) {
        return isValidValue((StringDatapoint) address, value);
    }

    @Override
    public void doWrite(Datapoint address, Object value) throws IOException {
        sendHttpRequest((StringDatapoint) address, value);
    }

    @Override
    public void doRead(Datapoint address) {
        rejectRead((StringDatapoint) address);
    }

    public String toString() {
        return "HttpConnectionHandler{" + super.getId() + "=" + super.getId() + "}";
    }

    protected void doConnect() {
        setRunning(true);
    }

    protected void doDisconnect() {
        setRunning(false);
    }

    public boolean isValidValue(StringDatapoint address, Object value) {
        return value instanceof String;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the given exception is rethrown unchanged, and T
        // is inferred as an unchecked type at each call site.
        throw (T) thrown;
    }

    private final String baseUrl;
    private final ExecutorService executor;

    /**
     * The base URL is the config URL in external form, and values are appended to it as they are.
     */
    public HttpConnectionHandler(Profile profile, UrlResource connectionConfig) {
        super("HttpConnectionHandler", StringDatapoint.class, profile, connectionConfig);
        this.executor = Executors.newCachedThreadPool();
        String externalUrl = connectionConfig.getUrl().toExternalForm();
        this.baseUrl = externalUrl;
    }
}
