/*
 * Shows one account as a pager page. The account given to newInstance becomes a type label, a
 * name, a type-specific icon and an optional formatted balance, all inside a single
 * AccountItemView. onViewCreated finds that view and then calls updateViews, which reads the
 * stored account and fills each field. A null account leaves the fallback label, no name, no new
 * icon and no balance text.
 */
package balance.detail.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.orders2.PaymentController
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.balance_detail.views.AccountItemView
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment

class BalanceDetailFragment : BaseFragment() {
    /**
     * Set only through newInstance, and every read in updateViews tolerates it being null.
     */
    private var account: AccountModel? = null
    /**
     * Assigned in onViewCreated; updateViews checks isInitialized before touching it.
     */
    private lateinit var itemView: AccountItemView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(
            R.layout.layout_balance_detail_pager_fragment,
            container,
            false,
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        itemView = view.findViewById<AccountItemView>(R.id.item)
        // Filling must follow the lookup above, because updateViews returns early until itemView
        // is assigned.
        updateViews()
    }

    /**
     * A null type and any type not listed fall back to the individual-client label, which is the
     * same text PERSONAL gets.
     */
    private fun getTypeLabel(type: AccountModel.Type?): String =
        when (type) {
            AccountModel.Type.PERSONAL ->
                requireContext().getString(R.string.activity_balance_item_client_type_individual)
            AccountModel.Type.BUSINESS ->
                requireContext().getString(R.string.activity_balance_item_client_type_entity)
            AccountModel.Type.BONUS ->
                requireContext().getString(R.string.balance_detail_bonus_item)
            AccountModel.Type.FAMILY ->
                requireContext().getString(R.string.nav_item_favorites_family_msg)
            else -> requireContext().getString(R.string.activity_balance_item_client_type_individual)
        }

    private fun updateViews() {
        // nothing to fill before the view has been created
        if (!::itemView.isInitialized) return

        itemView.titleTextView?.text = getTypeLabel(account?.type)
        itemView.subtitleTextView?.text = account?.name

        account?.takeIf { it != null }?.also {
            // Only the four listed types set a drawable; any other type, or a null account, leaves
            // whatever icon the layout already holds.
            when (it.type) {
                AccountModel.Type.BUSINESS -> itemView.iconImageView
                    ?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acc_business))

                AccountModel.Type.PERSONAL -> itemView.iconImageView
                    ?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acc_personal))

                AccountModel.Type.BONUS -> itemView.iconImageView
                    ?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bonus))

                AccountModel.Type.FAMILY -> itemView.iconImageView
                    ?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acc_family))

                else -> Unit
            }
        }

        // The gatewayKey string from the PaymentController singleton is the format pattern, and
        // the account value is its single argument, which is null with no account; the text is
        // built even when it stays hidden.
        val balanceText =
            String.format(PaymentController.getInstance().gatewayKey, account?.value)
        // Shown only when showBalance is exactly true; false, null or a missing account clears the
        // value text.
        itemView.valueTextView?.text = if (account?.showBalance == true) balanceText else null
    }

    companion object Factory {
        /**
         * The account is kept in a field, not in the fragment's arguments.
         */
        fun newInstance(account: AccountModel): BalanceDetailFragment {
            val fragment = BalanceDetailFragment()
            fragment.account = account
            return fragment
        }
    }
}
