/*
 * Inflates the guides layout and wires a ViewPager, a dot indicator TabLayout and a close label,
 * then serves the presenter's calls. `setupPager` installs a `TabsPagerAdapter` fed by the page
 * loader. The other two setters attach the scroll-end callback and the dismiss callback that the
 * presenter supplies.
 */
package app.guides

import app.pager.TabsPagerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import base.BaseView
import com.google.android.material.tabs.TabLayout
import ru.zenrenix.taxophone.R

@SuppressLint("ViewConstructor")
class GuidesView(context: Context) : BaseView(context), GuidesViewContract {

    lateinit var guidesDots: TabLayout
    lateinit var guidesPager: ViewPager
    lateinit var dismissView: TextView

    init {
        initView()
    }

    /**
     * Inflation must come before `bindViews`, since the lookups search the views just attached to
     * this layout.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_guides_view, this, true)

        bindViews()

        guidesDots.setupWithViewPager(guidesPager)
    }

    private fun bindViews() {
        guidesDots = findViewById(R.id.guides_dots)
        guidesPager = findViewById(R.id.guides_pager)
        dismissView = findViewById(R.id.guides_close)
    }

    override fun onAttachedToScreen() {
    }

    override fun setupPager(
        loader: GuidesViewContract.GuidesPageLoader,
        fragmentManager: FragmentManager,
        count: Int
    ) {
        // Relinks the dots with auto-refresh on, so the tabs are rebuilt when the adapter set on
        // the next line arrives.
        guidesDots.setupWithViewPager(guidesPager, true)
        val pagerAdapter = TabsPagerAdapter(loader, fragmentManager, count)
        guidesPager.adapter = pagerAdapter
    }

    override fun setScrollEndListener(scrollHandler: () -> Unit) {
        // Adds a listener rather than replacing one, so each call stacks another callback.
        guidesPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Fires on every selection of the last page, returning to it included; with 3 pages,
            // position 2 triggers it, and with 0 pages count - 1 is -1, which is never matched.
            override fun onPageSelected(position: Int) {
                // Report once the last page is reached
                guidesPager.adapter?.let { adapter ->
                    if (position == adapter.count - 1) {
                        scrollHandler()
                    }
                }
            }
        })
    }

    override fun setDismissButton(clickHandler: () -> Unit) {
        // Sets the label text from an existing string resource; the click listener replaces any
        // earlier one.
        dismissView.setText(R.string.email_informing_available_dialog_negative)
        dismissView.setOnClickListener { clickHandler() }
    }
}
