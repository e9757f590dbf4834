/*
 * Binds a list of Language codes to RecyclerView rows, each showing the language named in its own
 * tongue, and reports taps as adapter positions to one replaceable callback.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.locale_provider.models.Language
import java.util.Locale

/**
 * The languages to choose from, each by its own name ("English", "Русский"); a tap reports the
 * item's position.
 */
class LanguagesAdapter : RecyclerView.Adapter<LanguagesAdapter.LanguageHolder>() {
    private var items: List<Language> = emptyList()
    private var onItemClick: ((Int) -> Unit)? = null

    /**
     * Replaces the list without notifying the adapter, so rows already on screen keep their old
     * binding until something triggers a rebind.
     */
    fun setItems(items: List<Language>) {
        this.items = items
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageHolder =
        LanguageHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_lang, parent, false))

    override fun onBindViewHolder(holder: LanguageHolder, position: Int) {
        val locale = Locale(items[position].code)
        // The locale names itself. For code "ru", getDisplayLanguage(locale) gives "русский", and
        // replaceFirstChar capitalises it by that locale's rules.
        holder.title.text = locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
        // The position is read at tap time rather than bind time, so a row that has moved reports
        // where it is now. A row being removed can report NO_POSITION (-1).
        holder.itemView.setOnClickListener { onItemClick?.invoke(holder.bindingAdapterPosition) }
    }

    class LanguageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.item_lang_title)
    }
}
