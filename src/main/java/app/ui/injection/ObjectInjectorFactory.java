/*
 * Gives a DataApiClient its HTTP client from DataHttpClientProvider, using an
 * OkHttpBuilderFromCreatorG module. Call builder, setModule, then build to get a
 * DataMembersInjector, and call injectData on it for each client. The module stays fixed once
 * build has run.
 */
package app.ui.injection;

import app.di.DataHttpClientProvider;
import app.di.OkHttpBuilderFromCreatorG;

import dagger.internal.Preconditions;

import dataapi.DataApiClient;
import dataapi.DataApiClientInjector;

public abstract class ObjectInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {
        private OkHttpBuilderFromCreatorG module;

        private Builder() {

        }

        public Builder setModule(OkHttpBuilderFromCreatorG module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public DataMembersInjector build() {
            // Throws IllegalStateException if setModule was never called.
            Preconditions.checkBuilderRequirement(module, OkHttpBuilderFromCreatorG.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements DataMembersInjector {
        private final OkHttpBuilderFromCreatorG module;
        private final Injector self = this;

        private Injector(OkHttpBuilderFromCreatorG _module) {
            this.module = _module;
        }


        @Override
        public void injectData(DataApiClient dataApiClient) {
            // The returned client is the argument itself, so the result is discarded here.
            injectMembers(dataApiClient);
        }

        private DataApiClient injectMembers(DataApiClient dataApiClient) {
            // The provider is asked for a client on every injectData call, and the client is set
            // through DataApiClientInjector.
            DataApiClientInjector.setHttpClient(dataApiClient, DataHttpClientProvider.provideHttpClient(module));
            return dataApiClient;
        }
    }
}
