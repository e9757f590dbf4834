package app.menu;

import app.base.Action;
import app.funds.model.Callback;
import app.funds.model.Function1;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface MainMenuView {

    /**
     * Menu items are passed as Function1 and sections as Callback throughout.
     */
    void setMenuItemState(Function1 menuItem, boolean enabled);

    void setMenuSectionState(Callback menuSection, boolean enabled);

    void showMenuItem(Function1 menuItem, boolean smileVisible);
    /**
     * Extends showMenuItem with an updating state and a new badge.
     */
    void showMenuItemWithFlags(Function1 item, boolean updating, boolean showSmile, boolean newBadge);

    void showMenuSection(Callback section);

    /**
     * The flags say whether the badge and the dot are cleared.
     */
    void updateMenuItem(Function1 updatedItem, boolean resetBadge, boolean resetDot);

    void setChangeLanguageTitle(int titleResId);

    void setChangeLanguageSubtitle(String description);

    void setChangeCityTitle(int titleResId);

    void setChangeCitySubtitle(String description);

    void setSMSNotifyItemState(boolean checked);

    void setCallsNotifyItemState(boolean checked);

    void setMailInfoItemState(boolean checked);

    void bindTopBar(TopBarView view, Action action);

    /**
     * Unlike updateMenuItem, the flags set visibility rather than reset state.
     */
    void refreshMenuItem(Function1 refreshedItem, boolean badgeVisible, boolean dotVisible);
}
