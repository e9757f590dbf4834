package oa;

import ia.b0_2;
import ia.d0_2;

import va.v_2;
import va.x_2;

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
