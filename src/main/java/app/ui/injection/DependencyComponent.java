/*
 * The Builder takes an OkHttpBuilderFromCreatorE, and build returns an AllaLinInjector holding it.
 * inject hands the given AllaLinApiProvider the result of provideOkHttpBuilder through
 * AllaLinClientInjector. The module is fixed when build runs, but provideOkHttpBuilder is called
 * anew on every inject, so each provider gets whatever that call returns at that moment.
 */
package app.ui.injection;

import app.di.OkHttpBuilderFromCreatorE;
import allalin.AllaLinApiProvider;
import allalin.AllaLinClientInjector;
import dagger.internal.Preconditions;

/**
 * Builds the injector that hands a AllaLinApiProvider its OkHttp builder; an OkHttpBuilderFromCreatorE
 * is required.
 */
public abstract class DependencyComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private OkHttpBuilderFromCreatorE okHttpBuilderModule;

    private Builder() {
    }

    public AllaLinInjector build() {
      // Throws when okHttpBuilderFromCreatorE was never called, instead of building with a null module.
      Preconditions.checkBuilderRequirement(okHttpBuilderModule, OkHttpBuilderFromCreatorE.class);
      return new DependencyComponentImpl(okHttpBuilderModule);
    }

    public Builder okHttpBuilderFromCreatorE(OkHttpBuilderFromCreatorE appComponent) {
      // Null is rejected here; calling the setter again replaces the stored module, and only the
      // last one reaches build.
      okHttpBuilderModule = (OkHttpBuilderFromCreatorE) Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static final class DependencyComponentImpl implements AllaLinInjector {
    private final DependencyComponentImpl componentImpl = this;
    private final OkHttpBuilderFromCreatorE okHttpBuilderModule;

    private DependencyComponentImpl(OkHttpBuilderFromCreatorE okHttpBuilderModule) {
      this.okHttpBuilderModule = okHttpBuilderModule;
    }

    private AllaLinApiProvider injectAllaLinApiProvider(AllaLinApiProvider apiProvider) {
      // The module is asked for the builder at injection time, not at build.
      AllaLinClientInjector.setClientBuilder(apiProvider, okHttpBuilderModule.provideOkHttpBuilder());
      return apiProvider;
    }

    @Override
    public void inject(AllaLinApiProvider apiProvider) {
      injectAllaLinApiProvider(apiProvider);
    }
  }
}
