/*
 * Contract for injecting dependencies into a given NewsActivity instance.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public interface NewsMembersInjector {
  void inject(NewsActivity newsActivity);
}
