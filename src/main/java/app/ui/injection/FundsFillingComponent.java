/*
 * Wires a FundsFillingActivity from a ParkingModule: setAppComponent stores the module, build
 * checks it and returns a FundsFillingActivityInjector, and inject passes a presenter value and a
 * view value to the activity, each from its provider with that module.
 */
package app.ui.injection;

import di.FundsFillingInteractorProvider;
import di.FundsFillingPresenterProvider;
import app.di.ParkingModule;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public abstract class FundsFillingComponent {
  public static FundsFillingComponent.Builder builder() {
    return new FundsFillingComponent.Builder();
  }

  public static final class Builder {
    private ParkingModule parkingModule;

    private Builder() {
    }

    public FundsFillingActivityInjector build() {
      // Throws if setAppComponent was never called before build.
      Preconditions.checkBuilderRequirement(parkingModule, ParkingModule.class);
      return new FundsFillingComponentImpl(parkingModule);
    }

    /**
     * Takes the ParkingModule, throws on null, and returns the builder for chaining.
     */
    public FundsFillingComponent.Builder setAppComponent(ParkingModule appComponent) {
      parkingModule = (ParkingModule) Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static final class FundsFillingComponentImpl implements FundsFillingActivityInjector {
    private final FundsFillingComponentImpl componentImpl = this;
    private final ParkingModule parkingModule;

    private FundsFillingComponentImpl(ParkingModule parkingModule) {
      this.parkingModule = parkingModule;
    }

    private FundsFillingActivity injectFundsFillingActivity(FundsFillingActivity activity) {
      // The helper is named by its full package because the simple name
      // FundsFillingActivityInjector in this package already means the interface this class
      // implements.
      app.funds.filling.FundsFillingActivityInjector.injectPresenter(activity, FundsFillingPresenterProvider.provide(parkingModule));
      app.funds.filling.FundsFillingActivityInjector.injectView(activity, FundsFillingInteractorProvider.provide(parkingModule));
      return activity;
    }

    @Override
    public void inject(FundsFillingActivity activity) {
      injectFundsFillingActivity(activity);
    }
  }
}
