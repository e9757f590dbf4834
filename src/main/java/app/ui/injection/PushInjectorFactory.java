/*
 * Gives a PushApiClient its HTTP client from PushHttpClientProvider, built on an
 * OkHttpBuilderFromCreatorF module. The sequence builder, setModule, build yields an
 * ExtraMembersInjector, whose injectExtra sets the client on each PushApiClient passed in.
 */
package app.ui.injection;

import app.di.OkHttpBuilderFromCreatorF;
import app.di.PushHttpClientProvider;

import dagger.internal.Preconditions;

import push.PushApiClient;
import push.PushApiInjector;

public abstract class PushInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {
        private OkHttpBuilderFromCreatorF module;

        private Builder() {

        }

        public Builder setModule(OkHttpBuilderFromCreatorF module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public ExtraMembersInjector build() {
            // Throws IllegalStateException if setModule was never called; this check is what
            // guarantees that the injector's module is non-null.
            Preconditions.checkBuilderRequirement(module, OkHttpBuilderFromCreatorF.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements ExtraMembersInjector {
        private final OkHttpBuilderFromCreatorF module;
        private final Injector self = this;

        private Injector(OkHttpBuilderFromCreatorF _module) {
            this.module = _module;
        }

        @Override
        public void injectExtra(PushApiClient pushApiClient) {
            injectMembers(pushApiClient);
        }

        private PushApiClient injectMembers(PushApiClient pushApiClient) {
            // A client is requested from the provider on each injectExtra call and passed to
            // PushApiInjector.setHttpClient.
            PushApiInjector.setHttpClient(pushApiClient, PushHttpClientProvider.provideHttpClient(module));
            return pushApiClient;
        }
    }
}
