/*
 * Passes each request on unchanged and logs its method, URL and status code, tagged with the given
 * name.
 */
package service;

import java.io.IOException;

import app.logging.Logger2;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request of a client and its answer under the service's name.
 */
public class ServiceName implements Interceptor {

    private final String name;

    public ServiceName(String name) {
        this.name = name;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // If proceeding throws, nothing is logged and the exception propagates.
        Response response = chain.proceed(request);
        Logger2.getInstance().debugWithTag(ServiceName.class, name, request.method() + " " + request.url() + " -> " + response.code());
        return response;
    }
}
