/*
 * Supplies a pager with one BalanceDetailFragment per AccountModel, built from the stored list on
 * demand, and with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is
 * resumed.
 */
package app.balance2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import balance.detail.ui.BalanceDetailFragment
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel

class AccountPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var items = ArrayList<AccountModel>()
    /**
     * Stores the given list itself, not a copy, and does not call notifyDataSetChanged.
     */
    fun setItems(items: ArrayList<AccountModel>) {
        this.items = items
    }

    override fun getItem(position: Int): Fragment = BalanceDetailFragment.newInstance(items[position])

    override fun getCount() = items.size
}
