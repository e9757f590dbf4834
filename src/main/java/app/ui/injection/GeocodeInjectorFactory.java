/*
 * Callers obtain a builder, pass the module through setModule, and call build. The returned
 * GeocodeInjector then sets the client on each YandexApiProvider passed to inject. The module is
 * its only state: it is fixed at build time and shared across every inject call on that injector.
 */
package app.ui.injection;

import app.di.GeocodeHttpClientProvider;
import app.di.OkHttpBuilderFromCreatorD;

import dagger.internal.Preconditions;

import app.geocode2.YandexApiProvider;
import app.geocode2.YandexApiProviderInjector;

/**
 * Builds the GeocodeInjector, which gives a YandexApiProvider its HTTP client from an
 * OkHttpBuilderFromCreatorD module.
 */
public abstract class GeocodeInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {
        private OkHttpBuilderFromCreatorD module;

        private Builder() {

        }

        public Builder setModule(OkHttpBuilderFromCreatorD module) {
            // Null fails here with a NullPointerException, and calling again overwrites the
            // earlier module.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public GeocodeInjector build() {
            // Guards against build without setModule: the still-null field makes this throw
            // IllegalStateException.
            Preconditions.checkBuilderRequirement(module, OkHttpBuilderFromCreatorD.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements GeocodeInjector {
        private final OkHttpBuilderFromCreatorD module;
        private final Injector self = this;

        private Injector(OkHttpBuilderFromCreatorD _module) {
            this.module = _module;
        }

        @Override
        public void inject(YandexApiProvider yandexApiProvider) {
            // The return value of injectMembers is dropped, because the caller already holds the
            // same object.
            injectMembers(yandexApiProvider);
        }

        /**
         * The HTTP client is requested from the provider on each call and passed through
         * YandexApiProviderInjector.setClientBuilder.
         */
        private YandexApiProvider injectMembers(YandexApiProvider yandexApiProvider) {
            YandexApiProviderInjector.setClientBuilder(yandexApiProvider, GeocodeHttpClientProvider.provideHttpClient(module));
            return yandexApiProvider;
        }
    }
}
