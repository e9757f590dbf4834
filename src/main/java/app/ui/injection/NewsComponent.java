/*
 * Wires a NewsActivity from a CarModule: the Builder requires the module, build returns a
 * NewsMembersInjector, and inject sets a presenter and a view on the activity through
 * NewsActivityBinder, taking each from its provider with that module.
 */
package app.ui.injection;

import app.di.CarModule;
import di.NewsInteractorProvider;
import di.NewsPresenterProvider;
import app.news.NewsActivityBinder;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public abstract class NewsComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private CarModule carModule;

    private Builder() {
    }

    public NewsMembersInjector build() {
      // Throws if carModule was never called.
      Preconditions.checkBuilderRequirement(carModule, CarModule.class);
      return new NewsComponentImpl(carModule);
    }

    public Builder carModule(CarModule appComponent) {
      // Null is rejected here; the builder is returned for chaining.
      carModule = (CarModule) Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static final class NewsComponentImpl implements NewsMembersInjector {
    private final NewsComponentImpl componentImpl = this;
    private final CarModule carModule;

    private NewsComponentImpl(CarModule carModule) {
      this.carModule = carModule;
    }

    private NewsActivity injectNewsActivity(NewsActivity activity) {
      NewsActivityBinder.setPresenter(activity, NewsPresenterProvider.provide(carModule));
      // The view value comes from NewsInteractorProvider; both providers share the module set at
      // build.
      NewsActivityBinder.setView(activity, NewsInteractorProvider.provide(carModule));
      return activity;
    }

    @Override
    public void inject(NewsActivity activity) {
      injectNewsActivity(activity);
    }
  }
}
