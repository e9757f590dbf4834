/*
 * Contract for showing a top bar with a title and optional progress, and policy text either plain
 * or with a callback.
 */
package app.mainmenu;

import android.text.Spanned;

import app.base.Action;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface PrivacyPolicyView {
    void showTopBar(TopBarView topBarView, Action action, String title, boolean withProgress);
    void showText(Spanned text);
    void showTextWithAction(Spanned text, Function0<Unit> callback);
}
