/*
 * Wires a MediaViewerActivity from a ReceiptModule: setAppComponent stores the module, build
 * checks it and returns a MediaViewerMembersInjector, and injectMembers passes a presenter and an
 * interactor from their providers to the activity through MediaViewerInjector.
 */
package app.ui.injection;

import di.MediaViewerInteractorProvider;
import di.MediaViewerPresenterProvider;
import app.di.ReceiptModule;
import imageviewer.MediaViewerInjector;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

public abstract class MediaViewerComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ReceiptModule receiptModule;

    private Builder() {
    }

    public MediaViewerMembersInjector build() {
      // Throws if setAppComponent was never called, so no injector exists without a module.
      Preconditions.checkBuilderRequirement(receiptModule, ReceiptModule.class);
      return new MediaViewerComponentImpl(receiptModule);
    }

    public Builder setAppComponent(ReceiptModule appComponent) {
      // Rejects null; a later call replaces the stored module.
      receiptModule = (ReceiptModule) Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static final class MediaViewerComponentImpl implements MediaViewerMembersInjector {
    private final MediaViewerComponentImpl componentImpl = this;
    private final ReceiptModule receiptModule;

    private MediaViewerComponentImpl(ReceiptModule receiptModule) {
      this.receiptModule = receiptModule;
    }

    private MediaViewerActivity injectMediaViewerActivity(MediaViewerActivity activity) {
      MediaViewerInjector.injectPresenter(activity, MediaViewerPresenterProvider.provide(receiptModule));
      MediaViewerInjector.injectInteractor(activity, MediaViewerInteractorProvider.provide(receiptModule));
      return activity;
    }

    @Override
    public void injectMembers(MediaViewerActivity activity) {
      injectMediaViewerActivity(activity);
    }
  }
}
