/*
 * The family screen's view, driven through the FamilyView interface. It inflates one layout and
 * switches between three parts: the main part (payment types, two notification switches, the
 * member list and the invite button), the member form, and the form's save result. The caller
 * hands callbacks to showPayments, showEmployees, setupMemberForm and the switch setters, and this
 * view invokes them on taps and text changes. Along the way it keeps its own state: the selected
 * payment ids, the member being edited, the add-card row and the remove handler.
 */
package family.payments

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.base.Action
import app.funds.model.ArgCallback
import app.funds.model.Callback
import app.maskedtext.MaskedText
import app.model.FamilyMember
import app.model.ItemId
import app.ui.employee.FamilyMemberItemView
import base.BaseView
import parser.PhoneSlotParser
import phone.watcher.InputFormatter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Family screen view: the main layout (payment types the members may use, notifications, members)
 * and the member form for an invite or an edit, with the save result in its place.
 */
class FamilyView2(context: Context) : BaseView(context), FamilyView {

    /**
     * Assigned once in init from the inflated layout and never reassigned afterwards.
     */
    private lateinit var mainLayout: View
    private lateinit var memberForm: View
    private lateinit var inviteResult: View
    private lateinit var inviteResultImage: View
    private lateinit var inviteResultHeader: TextView
    private lateinit var paymentsTitle: TextView
    private lateinit var paymentItems: LinearLayout
    private lateinit var membersSubtitle: TextView
    private lateinit var members: LinearLayout
    private lateinit var inviteButton: TextView
    private lateinit var notifyCreateOrder: CompoundButton
    private lateinit var notifyFinishOrder: CompoundButton
    private lateinit var memberName: EditText
    private lateinit var memberPhone: EditText
    private lateinit var memberDelete: TextView
    private lateinit var sendButton: TextView
    private lateinit var progress: View
    private lateinit var blocker: View

    /**
     * Null until setTopBar runs, so title updates made before then are dropped.
     */
    private var topBar: TopBarView? = null
    private var displayMode = FamilyView.DisplayMode.MAIN
    /**
     * The member shown in the form. Its memberId goes into every change the form reports and to
     * the delete handler.
     */
    private var member = FamilyMember()
    /**
     * Payment ids the user has ticked. setSelectedItems replaces them and the check boxes change
     * them, and getSelectedItems returns this same list, not a copy.
     */
    private val selectedItems = ArrayList<ItemId>()
    /**
     * Rebuilt by every showPayments and null when no add-card row is shown; in that case
     * setAddCardEnabled does nothing.
     */
    private var addCardItem: View? = null
    /**
     * Set by showEmployees. Until then the form's delete link does nothing.
     */
    private var removeHandler: ArgCallback<Int>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_family_view, this, true)
        mainLayout = findViewById(R.id.family_members_scroll)
        memberForm = findViewById(R.id.family_member_form)
        inviteResult = findViewById(R.id.family_invite_result)
        inviteResultImage = findViewById(R.id.family_invite_result_img)
        inviteResultHeader = findViewById(R.id.family_invite_result_header)
        paymentsTitle = findViewById(R.id.family_payments_title)
        paymentItems = findViewById(R.id.family_payments_items)
        membersSubtitle = findViewById(R.id.family_members_subtitle)
        members = findViewById(R.id.family_members)
        inviteButton = findViewById(R.id.invite_family_members)
        notifyCreateOrder = findViewById(R.id.layout_settings_push_info_family_order_create)
        notifyFinishOrder = findViewById(R.id.layout_settings_push_info_family_order_finish)
        memberName = findViewById(R.id.family_payments_name_value)
        memberPhone = findViewById(R.id.family_payments_phone_value)
        memberDelete = findViewById(R.id.family_member_delete)
        sendButton = findViewById(R.id.family_payments_invite_send)
        progress = findViewById(R.id.family_progress)
        blocker = findViewById(R.id.family_blocker)
        // Reads member when clicked, so it removes whichever member setFamilyMember or
        // clearMemberForm set last.
        memberDelete.setOnClickListener { removeHandler?.invoke(member.memberId) }
    }

    override fun setTopBar(topBar: TopBarView, action: Action) {
        this.topBar = topBar
        topBar.setShouldShowTitle(true)
        topBar.setBackButtonFlags(true, false)
        // The back arrow runs the caller's action; the view itself changes nothing on it.
        topBar.getBackButton().setOnClickListener { action.call() }
        setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
    }

    override fun setTopBarTitle(payment: String) {
        topBar?.setTitle(payment)
        topBar?.updateViews()
    }

    override fun getDisplayMode() = displayMode

    /** The invite and edit modes show the member form; MAIN shows the main layout. */
    override fun setDisplayMode(mode: FamilyView.DisplayMode) {
        displayMode = mode
        when (mode) {
            FamilyView.DisplayMode.MAIN -> showMainLayout()
            FamilyView.DisplayMode.INVITE, FamilyView.DisplayMode.EDIT -> {
                mainLayout.visibility = GONE
                inviteResult.visibility = GONE
                memberForm.visibility = VISIBLE
            }
            // REQUEST is only stored and leaves every part's visibility as it was.
            FamilyView.DisplayMode.REQUEST -> {}
        }
    }

    override fun showMainLayout() {
        memberForm.visibility = GONE
        inviteResult.visibility = GONE
        mainLayout.visibility = VISIBLE
    }

    override fun showMemberSaveResult(success: Boolean) {
        memberForm.visibility = GONE
        inviteResult.visibility = VISIBLE
        inviteResultImage.visibility = if (success) VISIBLE else GONE
        // On failure the image is hidden and the header shows the creation error text, for an edit
        // as well as an invite.
        inviteResultHeader.setText(if (success) R.string.family_account_change_success else R.string.family_members_creation_error)
    }

    override fun hideKeyboard() {
        hideKeyboard(this)
    }

    override fun setCommonLoadProgress(visible: Boolean) {
        progress.visibility = if (visible) VISIBLE else GONE
    }

    /** A blocked screen takes no touches until it is unblocked. */
    override fun setInteractionBlocked(blocked: Boolean) {
        blocker.visibility = if (blocked) VISIBLE else GONE
    }

    override fun showMessage(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // region Payments

    override fun getSelectedItems() = selectedItems

    override fun setSelectedItems(items: List<ItemId>) {
        selectedItems.clear()
        selectedItems.addAll(items)
    }

    override fun setupPaymentItems() {
        // Only clears the list; showPayments fills it.
        paymentItems.removeAllViews()
    }

    override fun showCardsLoading() {
        paymentItems.removeAllViews()
        // The spinner stays in the list until showPayments or setupPaymentItems clears it.
        paymentItems.addView(ProgressBar(context))
    }

    override fun setAddCardEnabled(enabled: Boolean) {
        addCardItem?.isEnabled = enabled
    }

    override fun showPayments(
        itemSelected: ArgCallback<ItemId>, fundsFilling: Callback, cashlessAccount: Boolean, clientName: String?,
        balanceSummary: String?, balanceText: String?, cashlessAvailable: Boolean, cashlessNotice: Boolean,
        canAddCard: Boolean, cards: List<CardForStorage>?, bonusUsed: Boolean, bonusText: String?, paymentMethod: String?
    ) {
        paymentsTitle.text = paymentMethod
        paymentItems.removeAllViews()
        // Reset because the old row was removed with the other views just above.
        addCardItem = null
        if (cashlessAccount) {
            // Null parts are dropped first and empty ones after that; only the summary is trimmed.
            // For example, name "Ann", no balance text and summary " 100 " give "Ann\n100".
            val text = listOfNotNull(clientName, balanceText, balanceSummary?.trim()).filter { it.isNotEmpty() }
            addCheckable(FamilyPaymentsPresenter.ITEM_ID_CASHLESS, text.joinToString("\n"), itemSelected)
            addAction(context.getString(R.string.funds_filling_screen_title)) { fundsFilling.invoke() }
        }
        if (bonusUsed) {
            addCheckable(FamilyPaymentsPresenter.ITEM_ID_BONUS, bonusText.orEmpty(), itemSelected)
        }
        if (cashlessAvailable) {
            // Each card becomes a check box keyed by its card id. Its label is the truncated
            // number or, when that is null, the full number, or empty text.
            cards.orEmpty().forEach { addCheckable(it.cardId, it.truncatedNumber ?: it.number.orEmpty(), itemSelected) }
        }
        if (canAddCard) {
            // The add-card row reports ItemId(ITEM_ID_TAXI) through itemSelected, the same
            // callback the check boxes use.
            addCardItem = addAction(context.getString(R.string.select_payment_options_add_card)) {
                itemSelected.invoke(ItemId(FamilyPaymentsPresenter.ITEM_ID_TAXI))
            }
        }
        if (cashlessNotice) {
            // Tapping reports ItemId(ITEM_ID_SBERBANK) through itemSelected.
            addAction("SberPay") { itemSelected.invoke(ItemId(FamilyPaymentsPresenter.ITEM_ID_SBERBANK)) }
        }
    }

    /** A payment type the members may use: ticking it adds it to the selected items. */
    private fun addCheckable(id: String, text: String, itemSelected: ArgCallback<ItemId>) {
        val item = ItemId(id)
        val check = CheckBox(context)
        check.text = text
        // Starts ticked when selectedItems holds an ItemId equal to this one.
        check.isChecked = selectedItems.contains(item)
        check.setOnCheckedChangeListener { _, checked ->
            if (checked) selectedItems.add(item) else selectedItems.remove(item)
            // Called after selectedItems is updated, so the selection read inside the callback
            // already includes this change. The callback gets only the id, not the new checked
            // state.
            itemSelected.invoke(item)
        }
        paymentItems.addView(check)
    }

    private fun addAction(text: String, action: () -> Unit): View {
        val view = TextView(context)
        view.text = text
        // These padding values are pixels, not dp.
        view.setPadding(0, 24, 0, 24)
        view.setOnClickListener { action() }
        paymentItems.addView(view)
        return view
    }

    override fun setPaymentSubtitle(subtitle: String) {
        membersSubtitle.text = subtitle
        // An empty subtitle hides the line altogether.
        membersSubtitle.visibility = if (subtitle.isEmpty()) GONE else VISIBLE
    }

    // endregion

    // region Notifications

    override fun setNotifyCreateOrder(handler: ArgCallback<Boolean>, checked: Boolean) {
        bindSwitch(notifyCreateOrder, handler, checked)
    }

    override fun setNotifyFinishOrder(handler: ArgCallback<Boolean>, checked: Boolean) {
        bindSwitch(notifyFinishOrder, handler, checked)
    }

    private fun bindSwitch(switch: CompoundButton, handler: ArgCallback<Boolean>, checked: Boolean) {
        // The old listener is removed before the value is set, so restoring a stored value calls
        // no handler. The new handler then hears only later changes.
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = checked
        switch.setOnCheckedChangeListener { _, isChecked -> handler.invoke(isChecked) }
    }

    override fun isNotifyCreateOrderChecked() = notifyCreateOrder.isChecked

    override fun isNotifyFinishOrderChecked() = notifyFinishOrder.isChecked

    // endregion

    // region Members

    override fun showEmployees(employees: List<ClientInfo.Employee>?, selected: ArgCallback<Int>, remove: ArgCallback<Int>) {
        removeHandler = remove
        members.removeAllViews()
        // A null list leaves the member area empty.
        employees.orEmpty().forEach { employee ->
            val item = FamilyMemberItemView(context)
            item.employee = employee
            item.bindData()
            item.setRemoveVisible(true)
            // The item's remove control and the form's delete link both lead to the same remove
            // callback.
            item.setOnRemoveEmployeeListener { id -> remove.invoke(id) }
            item.setOnClickListener { selected.invoke(employee.id) }
            members.addView(item)
        }
    }

    override fun showInvite(text: String, enabled: Boolean, handler: Callback) {
        inviteButton.text = text
        inviteButton.isEnabled = enabled
        inviteButton.setOnClickListener { handler.invoke() }
    }

    override fun setInviteMemberButtonState(enabled: Boolean) {
        inviteButton.isEnabled = enabled
    }

    override fun setupMemberForm(memberChanged: ArgCallback<FamilyMember>, phoneMask: String) {
        memberPhone.hint = phoneMask
        // Hash characters in the mask become underscores before PhoneSlotParser reads it, while
        // the hint keeps the mask as given.
        InputFormatter(MaskedText.fromSlots(PhoneSlotParser().parse(phoneMask.replace(PhoneNumberFormatter.HASH.toString(), PhoneNumberFormatter.UNDERSCORE.toString())))).installOn(memberPhone)
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Every edit of either field reports a new FamilyMember built from the trimmed
                // name and phone plus the edited member's id. The stored member itself stays
                // unchanged.
                memberChanged.invoke(FamilyMember(familyMemberName, familyMemberPhone, member.memberId))
            }
        }
        memberName.addTextChangedListener(watcher)
        // Both fields share one watcher, and each call of this method adds another one to each
        // field.
        memberPhone.addTextChangedListener(watcher)
    }

    override fun getFamilyMember() = member

    override fun setFamilyMember(member: FamilyMember) {
        this.member = member
        // Once setupMemberForm has run, these setText calls fire its watcher, so memberChanged
        // hears the loaded values.
        memberName.setText(member.name)
        memberPhone.setText(member.phone)
    }

    override fun getFamilyMemberName() = memberName.text.toString().trim()

    override fun getFamilyMemberPhone() = memberPhone.text.toString().trim()

    override fun clearMemberForm() {
        // A fresh FamilyMember resets the id used by the delete link and by change reports.
        member = FamilyMember()
        memberName.setText("")
        memberPhone.setText("")
    }

    override fun setDeleteVisible(visibility: Boolean) {
        memberDelete.visibility = if (visibility) VISIBLE else GONE
    }

    override fun setInviteMemberSendHandler(handler: Callback) {
        sendButton.setOnClickListener { handler.invoke() }
    }

    override fun setInviteMemberSendState(sending: Boolean) {
        // The flag goes straight to isEnabled, so passing true enables the button.
        sendButton.isEnabled = sending
    }

    override fun setSendInviteButtonText(text: String) {
        sendButton.text = text
    }

    // endregion
}
