/*
 * Resolves a string through the presenter, and a null input throws before resolution.
 */
package ordershistory

class StringLookupMapperAlt(private val presenter: OrdersHistoryPresenter) {
    fun mapString(s: String?): String = presenter.resolveString(s!!)
}
