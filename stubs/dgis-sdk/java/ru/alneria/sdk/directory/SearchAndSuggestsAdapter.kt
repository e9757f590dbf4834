// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the search widget's list of results and suggests: a title line each; a tap goes to the item callbacks.
package ru.alneria.sdk.directory

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

internal class SearchAndSuggestsAdapter :
    ListAdapter<SearchOrSuggestUiItem, SearchAndSuggestsAdapter.Holder>(object : DiffUtil.ItemCallback<SearchOrSuggestUiItem>() {
        override fun areItemsTheSame(a: SearchOrSuggestUiItem, b: SearchOrSuggestUiItem) = a === b
        override fun areContentsTheSame(a: SearchOrSuggestUiItem, b: SearchOrSuggestUiItem) = a === b
    }) {
    private val callbacks = mutableListOf<AdapterItemCallback>()

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    fun addAdapterItemCallback(callback: AdapterItemCallback) {
        callbacks.add(callback)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        holder.view.text = item.title
        holder.view.setOnClickListener {
            callbacks.forEach {
                when (item) {
                    is SearchOrSuggestUiItem.SearchUiItem -> it.searchItemTappedCallback(item)
                    is SearchOrSuggestUiItem.SuggestUiItem -> it.suggestItemTappedCallback(item)
                }
            }
        }
    }
}
