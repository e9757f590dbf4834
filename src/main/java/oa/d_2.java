package oa;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

import okio.Sink;
import okio.Source;

/**
 * Contract over single-letter names; only the incoming/outgoing parameter types give meaning here.
 */
public interface d_2 {

    void a();

    long b(Response incoming);

    Response.Builder c(boolean flag);

    void cancel();

    RealConnection d();

    void e();

    Source f(Response incoming);

    Sink g(Request outgoing, long size);

    void h(Request outgoing);
}
