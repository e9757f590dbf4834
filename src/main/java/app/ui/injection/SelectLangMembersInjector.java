/*
 * Contract for injecting dependencies into a given SelectLangActivity instance.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;

public interface SelectLangMembersInjector {
  void inject(SelectLangActivity selectLangActivity);
}
