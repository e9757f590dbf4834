/*
 * Hosts a language selection screen on the same layout, with an injected TopBarListView attached
 * to the content container. A TopBarPresenter fills the view, binds the top bar and calls back
 * into this activity. The presenter's done callback opens a confirmation dialog, and only that
 * dialog's positive button saves the chosen language. The presenter's back callback ends the
 * screen through onAuthFinished.
 */
package ru.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.base.Action
import app.base.BaseScreenActivity
import app.di.ChatModule
import dialogs.ConfirmDialog
import app.ui.injection.SelectLangActivityFactory
import javax.inject.Inject
import app.language.TopBarListView
import app.language.TopBarPresenter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class SelectLangActivity : BaseScreenActivity(), Action,
        TopBarPresenter.Callback {

    @Inject
    lateinit var presenter: TopBarPresenter

    @Inject
    lateinit var view: TopBarListView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    /**
     * The presenter's back callback goes to onAuthFinished, while the top bar action goes through
     * call() to the default onBackPressed.
     */
    override fun onBack() {
        onAuthFinished()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        // Views are looked up before anything else, so container's id and topBarView exist when
        // attachView and bindTopBar run.
        initViews()
        injectDependencies()

        attachView(container.id, view as View)
        presenter.showData(view)
        presenter.setCallback(this)
        presenter.bindTopBar(topBarView, this)
        presenter.showLoading()
    }

    override fun onDestroy() {
        presenter.hideLoading()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen(this, SelectLangActivity::class.java)
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    fun injectDependencies() {
        SelectLangActivityFactory.builder()
                .chatModule(ChatModule(this))
                .build()
                .inject(this)
    }

    // Asks for confirmation before the language change, since it may lose data
    override fun onDone() {
        ConfirmDialog.AlertDialogBuilder(this)
                .setTitle(R.string.data_loss_dialog_title)
                .setMessage(R.string.lang_change_dialog_text)
                .setPositiveButton(R.string.activity_taxi_company_select_button) {
                    // Saving happens only from this positive button; the negative button is given
                    // a null listener.
                    presenter.saveSelectedLanguage()
                }
                .setNegativeButton(R.string.app_cancel, null)
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.defaultStyle())
    }

    override fun call() {
        onBackPressed()
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, SelectLangActivity::class.java))
        }

    }

}
