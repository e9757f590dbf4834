/*
 * Runs the profile screen, which has an overlay menu with an exit item and a delete item. After
 * injection, `setupMenu` hides the menu, sets up its items and gives both items the same width.
 * The delete item is only labelled, given an icon, shown and made to act when the auth manager
 * reports `isReadyToUse`. The presenter opens the menu through `onClose`, which fades in the
 * background and the menu. A back press, a tap on the background or a tap on an item fades them
 * out again, and an item's presenter action runs only after that fade ends. `isExitPending` tracks
 * whether the menu is open, and errors from the presenter appear as messages on the root layout.
 */
package ru.zenrenix.taxophone.ui.user_info

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.Action
import app.base.BaseScreenActivity
import app.di.MapModule
import app.ui.injection.UserInfoActivityFactory
import screens.ScreenIds
import app.profile.ProfileContract
import app.profile.ProfileView
import range.MathUtils
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class UserInfoActivity : BaseScreenActivity(), Action, ProfileContract.Listener {

    lateinit var presenter: ProfileContract
    lateinit var view: ProfileView

    lateinit var rootLayout: ConstraintLayout
    var screenRoot: ConstraintLayout? = null

    lateinit var topBarView: TopBarView

    lateinit var container: ViewGroup

    lateinit var topMenuBackground: View
    lateinit var topMenuLayout: LinearLayout
    lateinit var menuUserExitTextView: TextView
    lateinit var menuUserDeleteTextView: TextView

    /**
     * This becomes true only once the fade-in has finished, and false once the fade-out has
     * finished. A back press during the fade-in still leaves the screen.
     */
    private var isExitPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_info)
        initViews()
        injectDependencies()

        // `setupMenu` asks the presenter for its auth manager, so it must run after
        // `injectDependencies`.
        setupMenu()

        attachView(container.id, view as View)
        presenter.setListener(this)
        presenter.setView(view)

        // The top bar receives this activity as its `Action`, so its back control leads to
        // `call()` and then `onBackPressed`.
        presenter.bindTopBar(topBarView, this)
        presenter.start()
    }

    override fun onDestroy() {
        presenter.clearDisposables()

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        setCurrentScreen()
    }

    override fun onBackPressed() {
        // While the menu is open, back closes the menu instead of the screen.
        if (isExitPending) {
            hideTopMenu()
        } else {
            super.onBackPressed()
        }
    }

    override fun call() {
        onBackPressed()
    }

    /**
     * Only the fade of `topMenuLayout` has a completion block. The listener runs there before the
     * flag is reset, so the action passed in starts after the menu has disappeared.
     */
    fun hideTopMenu(listener: (() -> Unit)? = null) {
        ViewTransitions.fadeVisibility(topMenuBackground, false, null)
        ViewTransitions.fadeVisibility(topMenuLayout, false) {
            listener?.invoke()
            isExitPending = false
        }
    }

    /**
     * The presenter triggers this to open the menu. It sets no flag until the fade-in completes.
     */
    override fun onClose() {
        ViewTransitions.fadeVisibility(topMenuBackground, true, null)
        ViewTransitions.fadeVisibility(topMenuLayout, true) {
            isExitPending = true
        }
    }

    override fun onError(messageId: Int) {
        showMessageView(rootLayout, messageId, false)
    }

    private fun setupMenu() {
        // Both parts start as GONE, so the menu stays hidden until `onClose`.
        topMenuBackground.visibility = View.GONE

        topMenuLayout.visibility = View.GONE

        menuUserExitTextView.text = getText(R.string.top_menu_layout_account_exit_text)
        // `isReadyToUse` is checked again at each step, including inside the click handler, so a
        // delete tap does nothing if the auth manager is not ready when tapped.
        if (presenter.getAuthManager().isReadyToUse()) {
            menuUserDeleteTextView.text = getText(R.string.top_menu_layout_account_delete_text)
        }

        topMenuBackground.setOnClickListener { hideTopMenu() }

        val exitMenuDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_remove_user_data, R.color.secondary_text_color)
        menuUserExitTextView.setCompoundDrawablesWithIntrinsicBounds(exitMenuDrawable, null, null, null)

        if (presenter.getAuthManager().isReadyToUse()) {
            val removeMenuDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_profile_delete, R.color.favorite_heart_color)
            menuUserDeleteTextView.setCompoundDrawablesWithIntrinsicBounds(removeMenuDrawable, null, null, null)
        }

        // The two items are set to the larger of their measured widths, so they line up. For
        // example, widths of 120 and 180 set both to 180.
        val exitWidth = ViewAnimUtils.measureWidth(menuUserExitTextView)
        val deleteWidth = ViewAnimUtils.measureWidth(menuUserDeleteTextView)

        ViewAnimUtils.setWidth(menuUserExitTextView, MathUtils.max(exitWidth, deleteWidth))
        ViewAnimUtils.setWidth(menuUserDeleteTextView, MathUtils.max(exitWidth, deleteWidth))

        // The menu fades out first, and the presenter's logout or delete runs once that fade ends.
        menuUserExitTextView.setOnClickListener { hideTopMenu { presenter.onLogoutClicked() } }
        menuUserDeleteTextView.setOnClickListener { if (presenter.getAuthManager().isReadyToUse()) hideTopMenu { presenter.deleteAccount() } }

        menuUserDeleteTextView.visibility = if (presenter.getAuthManager().isReadyToUse()) View.VISIBLE else View.GONE
    }

    private fun initViews() {
        // `screen_root` becomes `rootLayout`, which `onError` uses as the host for messages.
        rootLayout = findViewById(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)

        container = findViewById(R.id.content_container)

        topMenuBackground = findViewById(R.id.top_menu_background)
        topMenuLayout = findViewById(R.id.top_menu_layout)
        menuUserExitTextView = findViewById(R.id.top_menu_layout_account_exit)
        menuUserDeleteTextView = findViewById(R.id.top_menu_layout_account_delete)
    }

    private fun setCurrentScreen() {
        presenter.getAnalytics()
            .setCurrentScreen(this, ScreenIds.USER_INFO, UserInfoActivity::class.java, Bundle())
    }

    fun injectDependencies() {
        UserInfoActivityFactory.builder()
            .mapModule(MapModule(this))
            .build()
            .inject(this)
    }

    companion object {
        @JvmStatic
        fun start(packageContext: Context?) {
            // No extras are added, so every launch opens the same screen.
            val intent = Intent(packageContext, UserInfoActivity::class.java)
            packageContext?.startActivity(intent)
        }
    }
}
