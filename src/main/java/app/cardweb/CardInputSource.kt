/*
 * Inflates the card form into this vertical layout and wires its four EditText fields to one
 * replaceable listener. After every edit, each field's full text goes to the matching change
 * callback, and the done action on the holder field triggers onSubmit. The fields are also kept in
 * a list so they can be enabled or disabled together.
 */
package app.cardweb

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import ru.zenrenix.taxophone.R

/**
 * The in-app card form (the "app" way of adding a card): number, expiry date, CVV and holder.
 * Each field reports its text to the listener as it changes; the done key of the last field
 * submits the form.
 */
class CardInputSource(context: Context) : LinearLayout(context) {

    interface CardInputListener {
        fun onSubmit()
        fun onExpirationChanged(expiration: String?)
        fun onCvvChanged(cvv: String?)
        fun onOwnerChanged(owner: String?)
        fun onCardNumberChanged(cardNumber: String?)
    }

    /**
     * Null until setListener is called, so edits made before then are not reported.
     */
    private var listener: CardInputListener? = null
    private val fields: List<EditText>

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.add_card_app_type_view, this, true)
        val number: EditText = findViewById(R.id.card_number_edit)
        val date: EditText = findViewById(R.id.card_date_edit)
        val cvv: EditText = findViewById(R.id.card_cvv_edit)
        val holder: EditText = findViewById(R.id.card_holder_edit)
        fields = listOf(number, date, cvv, holder)
        // Each lambda reads listener when the text changes, so a listener set later still gets
        // every later edit.
        watch(number) { listener?.onCardNumberChanged(it) }
        watch(date) { listener?.onExpirationChanged(it) }
        watch(cvv) { listener?.onCvvChanged(it) }
        watch(holder) { listener?.onOwnerChanged(it) }
        holder.setOnEditorActionListener { _, actionId, _ ->
            val done = actionId == EditorInfo.IME_ACTION_DONE
            if (done) listener?.onSubmit()
            // Returning true only for DONE consumes that action, and other IME actions fall
            // through to the default handling.
            done
        }
    }

    private fun watch(field: EditText, onChanged: (String?) -> Unit) {
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The whole field text is sent after the change, never the edited span alone; a
                // null Editable is passed on as null.
                onChanged(s?.toString())
            }
        })
    }

    fun getListener(): CardInputListener? = listener

    fun setListener(listener: CardInputListener?) {
        this.listener = listener
    }

    fun setInputEnabled(enabled: Boolean) {
        fields.forEach { it.isEnabled = enabled }
    }
}
