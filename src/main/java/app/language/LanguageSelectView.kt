/*
 * Inflates the language-selection layout into itself, styles the shared top bar, and lists
 * languages in a RecyclerView. The presenter calls bindTopBar with its back action and calls
 * showLanguages with the loaded list and a listener that receives the tapped row's index.
 */
package app.language

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.LanguagesAdapter
import app.base.Action
import app.map.model.ThemeColor
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.locale_provider.models.Language
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

internal class LanguageSelectView(context: Context) : BaseView(context), TopBarListView {

    lateinit var languagesRecyclerView: RecyclerView

    /**
     * Building the view at construction means the recycler field is set before the presenter can
     * call showLanguages.
     */
    init {
        init()
    }

    private fun init() {
        LayoutInflater
            .from(context)
            .inflate(R.layout.layout_select_lang_view, this, true)
        // This must follow the inflate, because the recycler id has no view until the layout is
        // attached.
        bindRecyclerView()
    }

    fun onContentReady() {}

    override fun bindTopBar(topBarView: TopBarView, onBackClickListener: Action?) {
        topBarView.apply {
            setShouldShowTitle(true)
            setBackButtonFlags(true, false)
            setTitleSingleLine()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            setTitle(context.getString(R.string.activity_select_lang_title))
            // The back action may be null, in which case a tap does nothing.
            setClickListener { v ->
                onBackClicked(
                    onBackClickListener,
                    v
                )
            }
            updateViews()
        }
    }

    override fun showLanguages(
        list: List<Language>,
        selectListener: (Int) -> Unit
    ) {
        // Every call creates a new adapter and layout manager, which replace any list shown
        // earlier.
        val adapter = LanguagesAdapter().apply {
            setOnItemClickListener { index ->
                selectListener.invoke(index)
            }
        }
        languagesRecyclerView.layoutManager = LinearLayoutManager(context)
        languagesRecyclerView.adapter = adapter
        adapter.setItems(list)
        adapter.notifyDataSetChanged()
    }

    private fun onBackClicked(onBackClickListener: Action?, view: View) {
        onBackClickListener?.call()
    }

    private fun bindRecyclerView() {
        this.languagesRecyclerView =
            findViewById<RecyclerView>(R.id.selecting_lang_recycler)
    }

}
