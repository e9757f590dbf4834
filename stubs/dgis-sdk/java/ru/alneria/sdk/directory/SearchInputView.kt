// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the search widget's query field: what the user types goes to the model as the query; a suggest's text is put in
// the field, and starts a new query only when the suggest asks for it.
package ru.alneria.sdk.directory

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText

internal class SearchInputView(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    private var viewModel: SearchViewModel? = null
    private var quiet = false

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!quiet) viewModel?.setQuery(s.toString())
            }
        })
    }

    fun setViewModel(viewModel: SearchViewModel) {
        this.viewModel = viewModel
    }

    fun updateQueryTextFromSuggest(query: String, shouldSearch: Boolean) {
        quiet = !shouldSearch
        setText(query)
        quiet = false
    }
}
