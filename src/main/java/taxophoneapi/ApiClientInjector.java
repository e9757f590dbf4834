package taxophoneapi;

import api.ApiClient;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

/**
 * Gives the API client its two services: one for the address calls, one for everything else.
 */
public final class ApiClientInjector {

    private ApiClientInjector() {
    }

    public static void injectTaxophoneApi(ApiClient instance, TaxophoneApiService service) {
        instance.injectTaxophoneApi(service);
    }

    public static void injectApiService(ApiClient instance, TaxophoneApiService service) {
        instance.injectApiService(service);
    }
}
