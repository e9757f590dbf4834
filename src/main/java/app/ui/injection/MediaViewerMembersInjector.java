/*
 * Contract for injecting dependencies into a given MediaViewerActivity instance.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

public interface MediaViewerMembersInjector {
  void injectMembers(MediaViewerActivity mediaViewerActivity);
}
