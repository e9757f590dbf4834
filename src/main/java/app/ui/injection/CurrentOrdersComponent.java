/*
 * Wires a CurrentOrdersActivity: the Builder collects a FareModule, build checks that it was
 * supplied and returns a CurrentOrdersActivityInjector, and each inject call passes two values
 * from that module into the activity through CurrentOrdersInjector. The module is the only state
 * the injector holds, and it is fixed at build time.
 */
package app.ui.injection;

import di.CurrentOrdersInteractorProvider;
import di.CurrentOrdersPresenterProvider;
import app.di.FareModule;
import orders.CurrentOrdersInjector;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

public abstract class CurrentOrdersComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private FareModule fareModule;

    private Builder() {
    }

    public CurrentOrdersActivityInjector build() {
      // Throws if fareModule was never set, so a built injector never holds a null module.
      Preconditions.checkBuilderRequirement(fareModule, FareModule.class);
      return new CurrentOrdersComponentImpl(fareModule);
    }

    public Builder fareModule(FareModule appComponent) {
      // Rejects a null argument here; calling this again replaces the earlier module.
      fareModule = (FareModule) Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static final class CurrentOrdersComponentImpl implements CurrentOrdersActivityInjector {
    private final CurrentOrdersComponentImpl componentImpl = this;
    private final FareModule fareModule;

    private CurrentOrdersComponentImpl(FareModule fareModule) {
      this.fareModule = fareModule;
    }

    private CurrentOrdersActivity injectCurrentOrdersActivity(CurrentOrdersActivity activity) {
      CurrentOrdersInjector.setPresenter(activity, CurrentOrdersPresenterProvider.provide(fareModule));
      CurrentOrdersInjector.setView(activity, CurrentOrdersInteractorProvider.provide(fareModule));
      return activity;
    }

    @Override
    public void inject(CurrentOrdersActivity activity) {
      injectCurrentOrdersActivity(activity);
    }
  }
}
