package tariffs

import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import app.base.Action
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * View of the tariffs screen: the page as HTML in a web view, or as text with links.
 */
interface TariffsViewContract {

    fun configureTopBar(topBarView: TopBarView, backAction: Action?)

    fun loadHtml(html: String, chrome: WebChromeClient, webViewClient: WebViewClient)

    fun showText(data: String?, worker: BaseActivity.ActionCallback)
}
