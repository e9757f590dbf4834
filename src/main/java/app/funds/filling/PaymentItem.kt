package app.funds.filling

/**
 * An entry of the fill-up payment list: a card id, or "google_pay", "add_card", "add_sber",
 * "update" for the rows that are not cards ("" for none selected).
 */
data class PaymentItem(val id: String)
