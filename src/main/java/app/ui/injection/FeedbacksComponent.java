/*
 * Wires a FeedbacksActivity from a ReviewModule: the Builder requires the module, build yields a
 * FeedbacksActivityInjector, and each inject call sets a presenter and a view on the activity
 * through FeedbacksActivityBinder, each taken from its provider with that module.
 */
package app.ui.injection;

import di.FeedbackPresenterProvider;
import di.FeedbackViewProvider;
import app.di.ReviewModule;
import feedback.FeedbacksActivityBinder;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

public abstract class FeedbacksComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ReviewModule reviewModule;

    private Builder() {
    }

    public FeedbacksActivityInjector build() {
      // Throws when reviewModule was not supplied, so build cannot return an injector lacking its
      // module.
      Preconditions.checkBuilderRequirement(reviewModule, ReviewModule.class);
      return new FeedbacksComponentImpl(reviewModule);
    }

    public Builder reviewModule(ReviewModule appComponent) {
      // Null fails here; a second call overwrites the first module.
      reviewModule = (ReviewModule) Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static final class FeedbacksComponentImpl implements FeedbacksActivityInjector {
    private final FeedbacksComponentImpl componentImpl = this;
    private final ReviewModule reviewModule;

    private FeedbacksComponentImpl(ReviewModule reviewModule) {
      this.reviewModule = reviewModule;
    }

    private FeedbacksActivity injectFeedbacksActivity(FeedbacksActivity activity) {
      FeedbacksActivityBinder.setPresenter(activity, FeedbackPresenterProvider.provide(reviewModule));
      FeedbacksActivityBinder.setView(activity, FeedbackViewProvider.provide(reviewModule));
      return activity;
    }

    @Override
    public void inject(FeedbacksActivity activity) {
      injectFeedbacksActivity(activity);
    }
  }
}
