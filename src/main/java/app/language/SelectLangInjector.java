/*
 * Static setters that write the presenter and view directly into SelectLangActivity fields,
 * replacing any value set before.
 */
package app.language;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;

public abstract class SelectLangInjector {
    public static void setPresenter(SelectLangActivity impl, TopBarPresenter presenter) {
        impl.presenter = presenter;
    }

    public static void setView(SelectLangActivity impl, TopBarListView view) {
        impl.view = view;
    }
}
