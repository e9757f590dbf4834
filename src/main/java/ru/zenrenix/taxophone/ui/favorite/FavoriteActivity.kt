/*
 * Hosts the favourite-address screen. onCreate injects the screen view and its presenter, places
 * the view in content_container, starts in ADDRESSES_LIST mode and registers the activity as the
 * presenter's view listener. The presenter then calls back through FavoriteViewListener to update
 * launcher shortcuts, show dialogs, move the keyboard and build shortcut intents. Back presses
 * step back through the presenter's modes, and only leaving the list closes the activity, first
 * setting a "change" result when it was started for a result.
 */
package ru.zenrenix.taxophone.ui.favorite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.base.BaseScreenActivity
import app.di.OrderFlowModule
import app.ui.injection.FavoriteComponent
import favorite.address.FavoriteAddressMode
import favorite.address.FavoriteAddressScreen
import favorite.address.FavoriteView
import io.reactivex.disposables.Disposable
import screens.ScreenIds
import ru.zenrenix.taxophone.view.activities.load.InitialActivity
import ru.zenrenix.taxophone.R
import androidx.fragment.app.DialogFragment
import javax.inject.Inject

class FavoriteActivity: BaseScreenActivity(), FavoriteView.FavoriteViewListener {

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            // A null context makes start return without launching anything.
            val intent = Intent(context ?: return, FavoriteActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun startForResult(context: Context) {
            val intent = Intent(context, FavoriteActivity::class.java)
            // Only an AppCompatActivity context launches the screen; any other context does
            // nothing.
            if (context is AppCompatActivity) {
                // request code of the favorite addresses screen
                context.startActivityForResult(intent, 457)
            }
        }
    }

    @Inject
    lateinit var view: FavoriteAddressScreen

    @Inject
    lateinit var presenter: FavoriteView

    lateinit var container: ViewGroup

    private var subscription : Disposable? = null

    private fun initContainer() {
        container = findViewById(R.id.content_container)
    }

    fun injectDependencies() {
        // Fills the lateinit view and presenter fields, so it must run before onCreate first
        // touches either of them.
        FavoriteComponent
        .builder()
        .orderFlowModule(OrderFlowModule(this))
        .build()
        .inject(this)
    }

    override fun onFavoritesChanged() {
        // ShortcutManager exists from API 25 (N_MR1), so older devices skip the shortcut update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = getSystemService(ShortcutManager::class.java)
            if (shortcutManager != null) {
                presenter.updateShortcuts(shortcutManager)
            }
        }
    }

    override fun showDialog(dialog: DialogFragment, tag: String) {
        dialog.show(supportFragmentManager, tag)
        // Running pending transactions at once attaches the dialog before this method returns.
        supportFragmentManager.executePendingTransactions()
    }

    /** A launcher shortcut: the app starts with the favourite address's id. */
    override fun getCustomIntent(id: Long): Intent {
        return Intent(this, InitialActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra("FAVORITE_ID", id)
    }

    /**
     * Shares the whole back-press chain below.
     */
    override fun call() {
        onBackPressed()
    }

    /**
     * The checks run in order and the first match wins: unsaved changes beat the map branch,
     * and the mode switch applies only when neither holds.
     */
    override fun onBackPressed() {
        if (presenter.hasUnsavedChanges()) {
            presenter.onResume()
        } else if (presenter.isMapVisible()) {
            presenter.hideSearch()
        } else {
            when (presenter.getCurrentMode()) {
                FavoriteAddressMode.SEARCH_MANUAL,
                FavoriteAddressMode.EDIT_ADDRESS -> {
                    presenter.setMode(FavoriteAddressMode.ADDRESSES_LIST)
                    presenter.applyMode()
                }

                FavoriteAddressMode.SEARCH_ON_MAP -> {
                    presenter.showKeyboard()
                    presenter.showSearch()
                }

                else -> {
                    // callingActivity is set only when the screen was started for a result, so
                    // only then is the result prepared, before super.onBackPressed finishes the
                    // activity.
                    if (callingActivity != null) {
                        returnResult()
                    }
                    super.onBackPressed()
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initContainer can find content_container.
        setContentView(R.layout.activity_favorite_new)
        initContainer()
        injectDependencies()
        // The injected screen is cast to View, so it must be a View or this throws
        // ClassCastException.
        attachView(container.id, view as View)
        presenter.attachView(view)
        presenter.setMode(FavoriteAddressMode.ADDRESSES_LIST)
        presenter.onBackPressed()
        presenter.applyMode()
        presenter.dismiss()
        presenter.setViewListener(this)
        presenter.refresh()
    }

    override fun onDestroy() {
        // The presenter is detached before the base class tears down the activity.
        presenter.onDetach()
        subscription?.dispose()
        subscription = null
        super.onDestroy()
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onPause() {
        // Loading is switched off on pause and back on in onResume, after the analytics screen is
        // reported.
        presenter.setLoading(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        openAddressesScreen()
        presenter.setLoading(true)
    }

    override fun onShowKeyboard(view: View) {
        // Posts on the main looper with a 250 ms delay, then shows the keyboard only if the screen
        // is still open at that time.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            if (!isFinishing)
                showKeyboard(view)
        },250)
    }

    private fun openAddressesScreen() {
        // Reports the FAVORITE screen on each resume, with an empty bundle.
        presenter.getAnalytics().setCurrentScreen(this, ScreenIds.FAVORITE, FavoriteActivity::class.java, Bundle())
    }

    /**
     * Prepares activity result if this activity called via startActivityForResult and required
     * some data to be passed to parent activity. Successful result of operation is always RESULT_OK.
     */

    private fun returnResult() {
        val resultIntent = Intent()
        // The "change" flag is whatever isEditing returns at the moment the screen is left.
        val resultFlag = presenter.isEditing()
        resultIntent.putExtra("change", resultFlag)
        setResult(Activity.RESULT_OK, resultIntent)
    }

}
