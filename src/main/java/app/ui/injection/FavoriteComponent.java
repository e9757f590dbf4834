/*
 * Wires a FavoriteActivity from an OrderFlowModule: the Builder stores the module, build refuses
 * to proceed without it and returns a FavoriteActivityInjector, and inject sets two fields on the
 * activity through FavoriteActivityBinder using values the favorite providers produce from that
 * module. The module is the injector's only state and is set once at build.
 */
package app.ui.injection;

import di.FavoriteInteractorProvider;
import di.FavoritePresenterProvider;
import app.di.OrderFlowModule;
import favorite.address.FavoriteActivityBinder;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public abstract class FavoriteComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private OrderFlowModule orderFlowModule;

    private Builder() {
    }

    public FavoriteActivityInjector build() {
      // Throws if orderFlowModule was never called.
      Preconditions.checkBuilderRequirement(orderFlowModule, OrderFlowModule.class);
      return new FavoriteComponentImpl(orderFlowModule);
    }

    public Builder orderFlowModule(OrderFlowModule appComponent) {
      orderFlowModule = (OrderFlowModule) Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static final class FavoriteComponentImpl implements FavoriteActivityInjector {
    private final FavoriteComponentImpl componentImpl = this;
    private final OrderFlowModule orderFlowModule;

    private FavoriteComponentImpl(OrderFlowModule orderFlowModule) {
      this.orderFlowModule = orderFlowModule;
    }

    private FavoriteActivity injectFavoriteActivity(FavoriteActivity activity) {
      // FavoritePresenterProvider feeds setFavoriteViewHandler and FavoriteInteractorProvider
      // feeds setFavoriteAddressView; both read the same module.
      FavoriteActivityBinder.setFavoriteViewHandler(activity, FavoritePresenterProvider.provide(orderFlowModule));
      FavoriteActivityBinder.setFavoriteAddressView(activity, FavoriteInteractorProvider.provide(orderFlowModule));
      return activity;
    }

    @Override
    public void inject(FavoriteActivity activity) {
      injectFavoriteActivity(activity);
    }
  }
}
