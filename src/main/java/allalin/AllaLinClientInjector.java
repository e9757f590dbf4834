package allalin;

import ia.z_2;

public abstract class AllaLinClientInjector {
    public static void setClientBuilder(AllaLinApiProvider allaLinApiServiceProvider, z_2.a_2 clientBuilder) {
        // Writes the package-private field directly; this is the path injection uses to set the
        // builder.
        allaLinApiServiceProvider.clientBuilder = clientBuilder;
    }
}
