package tariffs

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity

/**
 * Sets the tariffs screen's presenter and view for its injector.
 */
object TariffsInjector {

    @JvmStatic
    fun setPresenter(activity: TariffsActivity, presenter: BradaDexContract) {
        activity.presenter = presenter
    }

    @JvmStatic
    fun setView(activity: TariffsActivity, view: TariffsViewContract) {
        activity.view = view
    }
}
