/*
 * Hands a TMGeoserviceApiProvider its HTTP client, obtained from GeoserviceHttpClientProvider
 * using an OkHttpBuilderFromCreatorC module. The builder stores that module, and build wraps it in
 * an injector. Every inject call on the injector reuses the module to ask the provider for a
 * client, then passes that client to TMGeoserviceApiInjector.
 */
package app.ui.injection;

import app.di.GeoserviceHttpClientProvider;
import app.di.OkHttpBuilderFromCreatorC;

import dagger.internal.Preconditions;

import geocoder.TMGeoserviceApiInjector;
import geocoder.TMGeoserviceApiProvider;

public abstract class GeoserviceInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {
        private OkHttpBuilderFromCreatorC module;

        private Builder() {

        }

        public Builder setModule(OkHttpBuilderFromCreatorC module) {
            // Null is rejected at once, so build only ever sees a set module or an unset one.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public GeoserviceInjector build() {
            Preconditions.checkBuilderRequirement(module, OkHttpBuilderFromCreatorC.class);
            // Reached only when setModule supplied a module; otherwise checkBuilderRequirement
            // throws IllegalStateException first.
            return new Injector(module);
        }
    }

    private static final class Injector implements GeoserviceInjector {
        private final OkHttpBuilderFromCreatorC module;
        private final Injector self = this;

        private Injector(OkHttpBuilderFromCreatorC _module) {
            this.module = _module;
        }

        @Override
        public void inject(TMGeoserviceApiProvider tmGeoserviceApiProvider) {
            injectMembers(tmGeoserviceApiProvider);
        }

        /**
         * The client is handed over through TMGeoserviceApiInjector.injectBuilder rather than a setter,
         * and is requested anew on each call.
         */
        private TMGeoserviceApiProvider injectMembers(TMGeoserviceApiProvider tmGeoserviceApiProvider) {
            TMGeoserviceApiInjector.injectBuilder(tmGeoserviceApiProvider, GeoserviceHttpClientProvider.provideHttpClient(module));
            return tmGeoserviceApiProvider;
        }
    }
}
