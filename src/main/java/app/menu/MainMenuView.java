/*
 * Contract that the main menu presenter drives. It identifies items and sections by the Kotlin
 * function objects passed in, toggles and shows them, sets language and city title resources and
 * subtitle strings, sets three notification checkboxes, and binds a TopBarView to an Action.
 */
package app.menu;

import app.base.Action;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface MainMenuView {

    /**
     * Menu items are passed as Function1 and sections as Function0 throughout.
     */
    void setMenuItemState(Function1<? super Boolean, Unit> menuItem, boolean enabled);

    void setMenuSectionState(Function0<Unit> menuSection, boolean enabled);

    void showMenuItem(Function1<? super Boolean, Unit> menuItem, boolean smileVisible);
    void showMenuItemWithFlags(Function1<? super Boolean, Unit> item, boolean updating, boolean showSmile, boolean newBadge);

    void showMenuSection(Function0<Unit> section);

    /**
     * Takes flags that reset the badge and the dot, whereas refreshMenuItem takes flags for their
     * visibility.
     */
    void updateMenuItem(Function1<? super Boolean, Unit> updatedItem, boolean resetBadge, boolean resetDot);

    void setChangeLanguageTitle(int titleResId);

    void setChangeLanguageSubtitle(String description);

    void setChangeCityTitle(int titleResId);

    void setChangeCitySubtitle(String description);

    void setSMSNotifyItemState(boolean checked);

    void setCallsNotifyItemState(boolean checked);

    void setMailInfoItemState(boolean checked);

    void bindTopBar(TopBarView view, Action action);

    void refreshMenuItem(Function1<? super Boolean, Unit> refreshedItem, boolean badgeVisible, boolean dotVisible);
}
