/*
 * Contract for a screen view that binds the top bar to an action and lists the languages the user
 * can choose from.
 */
package app.language;

import app.base.Action;

import java.util.List;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import ru.zenrenix.taxophone.provider.locale_provider.models.Language;

public interface TopBarListView {
    void bindTopBar(TopBarView view, Action action);

    /**
     * onLangSelected is called with the chosen language's index.
     */
    void showLanguages(List<Language> languages, Function1<? super Integer, Unit> onLangSelected);
}
