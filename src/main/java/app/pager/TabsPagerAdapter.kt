/*
 * Supplies a fixed number of pager pages whose fragments come from FragmentRegistry, after handing
 * the page loader to that registry when the adapter is built.
 */
package app.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.guides.GuidesViewContract
import app.registry.FragmentRegistry

// Адаптер страниц, фрагменты для которых выдаёт FragmentRegistry
class TabsPagerAdapter(
    pageLoader: GuidesViewContract.GuidesPageLoader,
    fragmentManager: FragmentManager,
    private val pageCount: Int,
) :
    FragmentPagerAdapter(fragmentManager, 1) {
    /**
     * Runs at construction, before the pager can call getItem, so the registry already holds the
     * loader when it creates a fragment.
     */
    init {
        FragmentRegistry.Companion.setLoader(pageLoader)
    }

    // Возвращает фрагмент из реестра для данной позиции
    override fun getItem(position: Int): Fragment {
        return FragmentRegistry.Companion.createFragment(position)
    }

    override fun getCount() = pageCount
}
