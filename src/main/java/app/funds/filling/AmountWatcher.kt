package app.funds.filling

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps the fill-up amount typed in the field as a number in the presenter: anything but digits
 * and one decimal separator is dropped, the fraction is cut to the currency's digits, and the
 * action button is on only for a positive amount.
 */
internal class AmountWatcher(
    private val editText: EditText,
    private val presenter: PaymentPresenter
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val typed = s?.toString() ?: ""
        val text = clean(typed)
        if (text != typed) {
            editText.removeTextChangedListener(presenter.textWatcher)
            editText.setText(text)
            editText.setSelection(text.length)
            editText.addTextChangedListener(presenter.textWatcher)
        }
        presenter.amount = text.replace(presenter.decimalSeparator, ".").replace(',', '.').toDoubleOrNull() ?: 0.0
        presenter.view.setActionButtonEnabled(presenter.amount > 0)
    }

    private fun clean(typed: String): String {
        val digits = typed.replace(presenter.getCurrencyRegex(), "")
        val separator = digits.indexOfFirst { it.toString() == presenter.decimalSeparator || it == ',' }
        if (separator < 0) {
            return digits
        }
        val whole = digits.substring(0, separator)
        val fraction = digits.substring(separator + 1).filter { it.isDigit() }.take(presenter.getMaxAmount())
        return if (presenter.getMaxAmount() == 0) whole else whole + digits[separator] + fraction
    }
}
