/*
 * Inflates a row that shows an employee's name and phone beside a radio-style check icon.
 * Construction inflates the layout and binds the child views, so they exist before any other call.
 * Callers set employee and checked, then call bindData to push both into the views.
 */
package app.ui.employee

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.utils.BitmapUtils
import base.BaseView

class CheckableEmployeeItemView(context: Context) : BaseView(context) {
    var employee: ClientInfo.Employee? = null
    var checked: Boolean = false

    lateinit var familyMemberName: TextView
    lateinit var familyMemberPhone: TextView
    lateinit var familyOptionCheck: ImageView

    init {
        initView()
    }

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.checkable_employee_item_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        familyMemberName = findViewById(R.id.family_member_name)
        familyMemberPhone = findViewById(R.id.family_member_phone)
        familyOptionCheck = findViewById(R.id.employee_options_check)
    }

    fun bindData() {
        employee?.let {
            familyMemberName.text = it.name
            familyMemberPhone.text = it.phone
            // When checked, the active icon is shown as is; otherwise the empty icon is shown
            // tinted with a color resource.
            familyOptionCheck.setImageDrawable(
                if (checked) BitmapUtils.getDrawable(R.drawable.icon_radio_button_active)
                else BitmapUtils.getTintedDrawable(R.drawable.icon_radio_button_inactive_empty, R.color.auth_view_toolbar_action_color)
            )
        }
    }

    /**
     * Reads the displayed text rather than employee, so it reflects the last bindData call,
     * trimmed of surrounding whitespace.
     */
    fun getPhone(): String = familyMemberPhone.text.toString().trim()

}
