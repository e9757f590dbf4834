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

    long b(d0_2 incoming);

    d0_2.a_2 c(boolean flag);

    void cancel();

    na.f_2 d();

    void e();

    x_2 f(d0_2 incoming);

    v_2 g(b0_2 outgoing, long size);

    void h(b0_2 outgoing);
}
