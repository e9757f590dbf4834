/*
 * Loads the language list, hands it to the bound view with a selection listener, and saves the
 * chosen language before going back. showData must run before bindTopBar or before a load result
 * arrives, because the lateinit view is used in both. Load results arrive on the main thread.
 * Tapping a language stores it and calls the callback's onDone. saveSelectedLanguage then persists
 * it, waits, and calls onBack. hideLoading disposes the composite, and any subscription added
 * after that is disposed at once.
 */
package app.language

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsManager
import app.base.Action
import app.language2.LanguageManager
import app.logging.Logger2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import screens.ScreenIds
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.locale_provider.models.Language
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

internal class LanguagePresenter(private val context: Context) : TopBarPresenter {
    private var callback: TopBarPresenter.Callback? = null

    private lateinit var view: TopBarListView
    private var languages: List<Language>? = null
    private var selectedLanguage: Language? = null

    private val disposables = CompositeDisposable()

    @Inject
    lateinit var analyticsProvider: AnalyticsManager
    @Inject
    lateinit var localeProvider: LanguageManager
    @Inject
    lateinit var loggingProvider: Logger2

    init {
        injectDependencies()
    }

    override fun setCallback(callback: TopBarPresenter.Callback) {
        this.callback = callback
    }

    private fun navigateBack() {
        callback?.onBack()
    }

    override fun bindTopBar(topBarView: TopBarView, onBackClickListener: Action?) {
        view.bindTopBar(topBarView, onBackClickListener)
    }

    override fun showLoading() {
        // The list is fetched on the io scheduler and delivered on the main thread; each success
        // replaces the stored list and redraws the view.
        disposables.add(localeProvider.languagesObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLanguagesLoadSuccess(it) }, this::onLanguagesLoadFailure))
    }

    override fun hideLoading() {
        disposables.dispose()
    }

    override fun showData(view: TopBarListView) {
        this.view = view
    }

    override fun saveSelectedLanguage() {
        // Does nothing until a language has been tapped.
        selectedLanguage?.let {
            disposables.add(localeProvider.saveLanguageCompletable(it)
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    navigateBack()
                }, loggingProvider::logException))
        }
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) {
        // Reports the screen through the singleton instance, not the injected field.
        AnalyticsManager.getInstance().setCurrentScreen(activity, ScreenIds.language, clazz, Bundle())
    }

    fun injectDependencies() {
        TaxophoneApplication.instance.appComponent.injectLanguagePresenter(this)
    }

    private fun onLanguagesLoadFailure(e: Throwable) {
        loggingProvider.logException(e)
    }

    private fun onLanguagesLoadSuccess(languages: List<Language>) {
        this.languages = languages
        view.showLanguages(languages, createLanguageSelectListener())
    }

    private fun createLanguageSelectListener(): (Int) -> Unit {
        return { selectedLanguageIndex ->
            languages?.let {
                // Indexes at or past the list size are ignored: with three languages, 3 is dropped
                // and 2 selects the last one.
                if (selectedLanguageIndex < it.size) {
                    selectedLanguage = it[selectedLanguageIndex]
                    callback?.onDone()
                }
            }
        }
    }

    companion object
}
