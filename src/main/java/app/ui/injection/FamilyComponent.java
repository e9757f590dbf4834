/*
 * Wires a FamilyActivity from a MessageModule: the Builder must receive the module before build,
 * and the resulting FamilyActivityInjector passes two values from FamilyPresenterProvider and
 * FamilyInteractorProvider into the activity via FamilyActivityBinder on each inject call.
 */
package app.ui.injection;

import di.FamilyInteractorProvider;
import di.FamilyPresenterProvider;
import app.di.MessageModule;
import family.payments.FamilyActivityBinder;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.family.FamilyActivity;

public abstract class FamilyComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private MessageModule messageModule;

    private Builder() {
    }

    public FamilyActivityInjector build() {
      // Fails with an exception when messageModule was not called, instead of returning an
      // injector with no module.
      Preconditions.checkBuilderRequirement(messageModule, MessageModule.class);
      return new FamilyComponentImpl(messageModule);
    }

    public Builder messageModule(MessageModule appComponent) {
      // Null is rejected immediately; the builder is returned for chaining.
      messageModule = (MessageModule) Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static final class FamilyComponentImpl implements FamilyActivityInjector {
    private final FamilyComponentImpl componentImpl = this;
    private final MessageModule messageModule;

    private FamilyComponentImpl(MessageModule messageModule) {
      this.messageModule = messageModule;
    }

    private FamilyActivity injectFamilyActivity(FamilyActivity activity) {
      // Both providers read the same module captured at build time.
      FamilyActivityBinder.setPaymentView(activity, FamilyPresenterProvider.provide(messageModule));
      FamilyActivityBinder.setScreenView(activity, FamilyInteractorProvider.provide(messageModule));
      return activity;
    }

    @Override
    public void inject(FamilyActivity activity) {
      injectFamilyActivity(activity);
    }
  }
}
