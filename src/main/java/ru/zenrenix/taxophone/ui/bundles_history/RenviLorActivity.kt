/*
 * Screen activity whose view and presenter come from injection; it attaches the view into
 * content_container and lets the presenter decide what the back key does. onCreate needs a fixed
 * order: container lookup, injection, attach, callback registration, then data, refresh and the
 * loading state. onResume reports the screen to analytics and registers the connectivity receiver,
 * which onPause unregisters; onDestroy clears Glide's memory cache and the presenter's lists.
 */
package ru.zenrenix.taxophone.ui.bundles_history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import app.base.BaseScreenActivity
import app.renvilor.RenviLorMode
import app.renvilor.RenviLorPresenter
import app.renvilor.RenviLorView
import app.di.ShareModule
import app.ui.injection.RenviLorActivityFactory
import screens.ScreenIds

import ru.zenrenix.taxophone.R

class RenviLorActivity : BaseScreenActivity(), RenviLorPresenter.Callback {

  companion object {
    @JvmStatic
    fun start(context: Context?) {
      // With a null context nothing is started.
      context?.startActivity(Intent(context, RenviLorActivity::class.java))
    }
  }

  lateinit var view: RenviLorView
  lateinit var presenter: RenviLorPresenter
  lateinit var container: ViewGroup

  private fun initContainer() {
    container = findViewById(R.id.content_container)
  }

  private fun openHistoryScreen() {
    presenter.analytics.setCurrentScreen(this, ScreenIds.BUNDLES_HISTORY, RenviLorActivity::class.java, Bundle())
  }

  fun injectDependencies() {
    RenviLorActivityFactory.builder()
      .setModule(ShareModule(this))
      .build()
      .inject(this)
  }

  /**
   * The presenter callback goes through the same back-key logic as the hardware key.
   */
  override fun call() {
    onBackPressed()
  }

  /**
   * If the presenter is not loading, back shows the list and the screen stays. While loading in
   * BUNDLE_DETAIL mode, it switches to BUNDLES_LIST and hides content. Only while loading in any
   * other mode does the activity close.
   */
  override fun onBackPressed() {
    if (!presenter.isLoading) {
      presenter.showList()
      return
    }
    if (presenter.mode == RenviLorMode.BUNDLE_DETAIL) {
      presenter.setMode(RenviLorMode.BUNDLES_LIST)
      presenter.hideContent()
      return
    }
    super.onBackPressed()
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_favorite_new)
    // container must be set before attachView reads container.id.
    initContainer()
    // view and presenter are lateinit, so injection must come before any use of them or the read
    // throws.
    injectDependencies()
    attachView(container.id, view as View)
    presenter.setCallback(this)
    presenter.showData(view)
    presenter.refresh()
    presenter.showLoading()
  }

  override fun onDestroy() {
    presenter.hideLoading()
    com.bumptech.glide.Glide.get(this).clearMemory()
    presenter.jaldaToService.clearLists()
    super.onDestroy()
  }

  override fun onPause() {
    unregisterConnectivityReceiver()
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    openHistoryScreen()
    registerConnectivityReceiver()
  }
}
