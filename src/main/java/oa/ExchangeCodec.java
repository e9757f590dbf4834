package oa;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

import okio.Sink;
import okio.Source;

/**
 * Contract of an HTTP exchange codec: writes the outgoing request and reads the incoming response.
 */
public interface ExchangeCodec {

    void flushRequest();

    long reportedContentLength(Response incoming);

    Response.Builder readResponseHeaders(boolean expectContinue);

    void cancel();

    RealConnection connection();

    void finishRequest();

    Source openResponseBodySource(Response incoming);

    Sink createRequestBody(Request outgoing, long size);

    void writeRequestHeaders(Request outgoing);
}
