package geocoder;

import ia.z_2;

/**
 * Writes the package-visible field directly for the injection component.
 */
public abstract class TMGeoserviceApiInjector {

    public static void injectBuilder(final TMGeoserviceApiProvider object, z_2.a_2 value) {
        object.httpClientBuilder = value;
    }
}
