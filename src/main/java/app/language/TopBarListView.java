package app.language;

import app.base.Action;

import java.util.List;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.funds.model.l_2;

/**
 * View contract that renders the top bar and the language list.
 */
public interface TopBarListView {
    void bindTopBar(TopBarView view, Action action);

    /**
     * onLangSelected is called with the chosen language.
     */
    void showLanguages(List languages, l_2 onLangSelected);
}
