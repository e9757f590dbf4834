/*
 * Sets the HTTP client of a FeedbackApiClient, taking it from FeedbackHttpClientProvider with an
 * OkHttpBuilderFromCreatorB module. The builder collects that module, and build returns a
 * FeedbackDataMembersInjector that holds it. injectData then applies the provider's result to each
 * client it is given.
 */
package app.ui.injection;

import app.di.FeedbackHttpClientProvider;
import app.di.OkHttpBuilderFromCreatorB;

import dagger.internal.Preconditions;

import feedbackapi.FeedbackApiClient;
import feedbackapi.FeedbackApiClientInjector;

public abstract class ReferenceObjectInjectorFactory {

    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {
        private OkHttpBuilderFromCreatorB module;

        private Builder() {

        }

        public Builder setModule(OkHttpBuilderFromCreatorB module) {
            // Null fails here, and a second call replaces the module chosen earlier.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public FeedbackDataMembersInjector build() {
            Preconditions.checkBuilderRequirement(module, OkHttpBuilderFromCreatorB.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements FeedbackDataMembersInjector {
        private final OkHttpBuilderFromCreatorB module;
        private final Injector self = this;

        private Injector(OkHttpBuilderFromCreatorB _module) {
            this.module = _module;
        }

        @Override
        public void injectData(FeedbackApiClient feedbackApiClient) {
            injectMembers(feedbackApiClient);
        }

        private FeedbackApiClient injectMembers(FeedbackApiClient feedbackApiClient) {
            // The provider is called once per injectData call, and its result goes straight to
            // FeedbackApiClientInjector.setHttpClient.
            FeedbackApiClientInjector.setHttpClient(feedbackApiClient, FeedbackHttpClientProvider.provideHttpClient(module));
            return feedbackApiClient;
        }
    }
}
