package feedback;

import app.base.Action;
import app.funds.model.Function1;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Display side of the chat links screen: links, top bar and messages.
 */
public interface ChatLinksView {
    void showChatLinks(Function1 function, ChatsLinks chatsLinks);

    void showTopBar(TopBarView topBarView, Action action);

    void showMessage(String message);
}
