package app.injectors

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import app.language2.LanguageManager
import requirements.RequirementsRepository
import app.transport.special.JaldaToService
import base.BaseView

/**
 * The options (requirements) of the bundle's work type, one line each: name and value.
 */
class RequirementsAttrsView(context: Context) : BaseView(context) {
    @JvmField
    var requirementsProvider: RequirementsRepository = RequirementsRepository.getInstance()

    @JvmField
    var jaldaToProvider: JaldaToService = JaldaToService.getInstance()

    @JvmField
    var localeProvider: LanguageManager = LanguageManager.getInstance()

    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        addView(list)
    }

    /** Lists the options of the work type of the bundle being shown. */
    public override fun updateViews() {
        list.removeAllViews()
        val requirements = jaldaToProvider.selectedWorkTypeForBundle?.requirements ?: return
        for (requirement in requirements) {
            val value = requirement.value?.translatedCurrentValue
            list.addView(TextView(context).apply {
                text = if (value.isNullOrEmpty()) requirement.name else "${requirement.name}: $value"
            })
        }
    }
}
