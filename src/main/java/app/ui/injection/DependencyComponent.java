package app.ui.injection;

import di.OkHttpBuilderModule;
import di.OkHttpBuilderProvider;
import allalin.AllaLinApiProvider;
import allalin.AllaLinClientInjector;
import preconditions.Preconditions;

/**
 * Builds the injector that hands a AllaLinApiProvider its OkHttp builder; an OkHttpBuilderModule
 * is required.
 */
public abstract class DependencyComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private OkHttpBuilderModule okHttpBuilderModule;

    private Builder() {
    }

    public AllaLinApiProviderInjector build() {
      // Throws when setAppComponent was never called, instead of building with a null module.
      Preconditions.checkBuilderRequirement(okHttpBuilderModule, OkHttpBuilderModule.class);
      return new DependencyComponentImpl(okHttpBuilderModule);
    }

    public Builder setAppComponent(OkHttpBuilderModule appComponent) {
      // Null is refused here, so the stored module is never null once it has been set.
      okHttpBuilderModule = (OkHttpBuilderModule) Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static final class DependencyComponentImpl implements AllaLinApiProviderInjector {
    private final DependencyComponentImpl componentImpl = this;
    private final OkHttpBuilderModule okHttpBuilderModule;

    private DependencyComponentImpl(OkHttpBuilderModule okHttpBuilderModule) {
      this.okHttpBuilderModule = okHttpBuilderModule;
    }

    private AllaLinApiProvider injectAllaLinApiProvider(AllaLinApiProvider apiProvider) {
      // A builder is fetched from the module on each call; nothing is cached in this component.
      AllaLinClientInjector.injectOkHttpBuilder(apiProvider, OkHttpBuilderProvider.provide(okHttpBuilderModule));
      return apiProvider;
    }

    @Override
    public void injectMembers(AllaLinApiProvider apiProvider) {
      injectAllaLinApiProvider(apiProvider);
    }
  }
}
