package agreement

import android.graphics.Bitmap
import app.base.Action
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The agreement screen's view: the agreement's image, a progress bar and the download button.
 */
interface AgreementScreen {
    fun onReset()

    fun configureTopBar(topBarView: TopBarView, baseViewAction: Action?)

    fun setupShareButton(onShare: () -> Unit)

    fun setProgressVisible(isVisible: Boolean)

    fun showErrorSnackbar(message: String, actionTitle: String?, action: (() -> Unit)?)

    fun showBitmap(bitmap: Bitmap)
}
