/*
 * Inflates a row that shows an employee's name, a masked phone number and a remove label.
 * Construction inflates the layout, binds the views and sets the remove label text. Callers then
 * set employee, call bindData to fill the views, and may hide the remove label or attach a
 * listener that receives the employee id. The phone is formatted by appending it to a MaskedText
 * built from slots, either a default set or one parsed from a pattern string.
 */
package app.ui.employee

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.TextView
import auth.AuthManager
import app.maskedtext.MaskedText
import parser.PhoneSlotParser
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import phone.mask.DefaultPhoneSlots
import phone.mask.PhoneSlot
import base.BaseView

open class FamilyMemberItemView(context: Context) : BaseView(context) {
    var employee: ClientInfo.Employee? = null

    lateinit var familyMemberName: TextView
    lateinit var familyMemberPhone: TextView
    lateinit var familyMemberRemove: TextView

    init {
        initView()
    }

    /**
     * Returns null for an empty phone, which leaves the phone view blank when bindData assigns it.
     */
    private fun formatPhone(phone: String): String? {
        return if (!TextUtils.isEmpty(phone)) {
            val phoneMask = AuthManager.getInstance().deviceId
            // Without a configured pattern the default slots are used
            val phoneSlots: Array<PhoneSlot> = if (phoneMask == null) {
                DefaultPhoneSlots.fullPhoneSlots
            } else {
                // Hash signs in phoneMask become underscores before the string is parsed as slot
                // pattern.
                PhoneSlotParser().parse(phoneMask.replace(PhoneNumberFormatter.HASH.toString(), PhoneNumberFormatter.UNDERSCORE.toString(), true))
            }
            val formatter = MaskedText.fromSlots(phoneSlots)
            formatter.appendText(phone)
            formatter.toString()
        } else null
    }

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.employee_item_view, this, true)
        bindViews()
        setupRemoveButton()
    }

    private fun bindViews() {
        familyMemberName = findViewById(R.id.family_member_name)
        familyMemberPhone = findViewById(R.id.family_member_phone)
        familyMemberRemove = findViewById(R.id.family_member_remove)
    }

    private fun setupRemoveButton() {
        familyMemberRemove.setText(R.string.order_history_delete_order)
    }

    fun bindData() {
        employee?.let {
            familyMemberName.text = it.name
            val phone = it.phone
            familyMemberPhone.text = formatPhone(phone)
        }
    }

    fun setRemoveVisible(visible: Boolean) {
        familyMemberRemove.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * The listener is attached only if employee is already set when this is called, so set
     * employee first; the id passed to the listener is read from employee when the click happens,
     * not when the listener is attached.
     */
    fun setOnRemoveEmployeeListener(removeListener: Function1<Int, Unit>) {
        employee?.let {
            familyMemberRemove.setOnClickListener {
                removeListener.invoke(
                    employee!!.id
                )
            }
        }
    }
}
