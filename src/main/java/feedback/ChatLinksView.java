/*
 * View side of the chat links screen: shows links with a callback that takes a ChatLinkType, sets
 * up the top bar, and shows messages.
 */
package feedback;

import app.base.Action;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface ChatLinksView {
    void showChatLinks(Function1<? super ChatLinkType, Unit> function, ChatsLinks chatsLinks);

    void setupTopBar(TopBarView topBarView, Action action);

    void showMessage(String message);
}
