/*
 * Wires a GuidesActivity from a ShiftModule: the Builder holds the module until build checks it
 * and returns a GuidesActivityInjector. Its inject passes a presenter and an interactor to the
 * activity through GuidesInjector, each from its provider with that module.
 */
package app.ui.injection;

import di.GuidesInteractorProvider;
import di.GuidesPresenterProvider;
import app.di.ShiftModule;
import guides.GuidesInjector;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.guides.GuidesActivity;

public abstract class GuidesComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ShiftModule shiftModule;

    private Builder() {
    }

    public GuidesActivityInjector build() {
      // Throws if shiftModule was not called first.
      Preconditions.checkBuilderRequirement(shiftModule, ShiftModule.class);
      return new GuidesComponentImpl(shiftModule);
    }

    public Builder shiftModule(ShiftModule appComponent) {
      // Null is rejected immediately; the builder is returned for chaining.
      shiftModule = (ShiftModule) Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static final class GuidesComponentImpl implements GuidesActivityInjector {
    private final GuidesComponentImpl componentImpl = this;
    private final ShiftModule shiftModule;

    private GuidesComponentImpl(ShiftModule shiftModule) {
      this.shiftModule = shiftModule;
    }

    private GuidesActivity injectGuidesActivity(GuidesActivity activity) {
      // Both values are requested anew from the providers on every inject call.
      GuidesInjector.injectPresenter(activity, GuidesPresenterProvider.provide(shiftModule));
      GuidesInjector.injectInteractor(activity, GuidesInteractorProvider.provide(shiftModule));
      return activity;
    }

    @Override
    public void inject(GuidesActivity activity) {
      injectGuidesActivity(activity);
    }
  }
}
