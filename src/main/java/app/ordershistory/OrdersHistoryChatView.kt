/*
 * Wraps a ChatView inflated from its own layout and switches it to history work mode once, at
 * construction. Each time the view is attached it hands the chat the current historyItem, marks it
 * visible and refreshes it, and each detach marks it hidden. historyItem must be set before
 * attaching, since a later change is only picked up on the next attach.
 */
package app.ordershistory

import android.content.Context
import android.view.LayoutInflater
import base.BaseView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView

class OrdersHistoryChatView : BaseView {

    lateinit var chatView: ChatView

    /**
     * Read only in onAttachedToWindow; while null, attaching leaves the chat untouched.
     */
    var historyItem: OrdersHistoryItem? = null

    constructor(context: Context) : super(context) {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_chat_view, this, true)

        findViews()

        // Must follow findViews, because chatView is lateinit and reading it earlier would throw.
        applyHistoryMode()
    }

    fun onReady() {}

    private fun applyHistoryMode() {
        chatView.setWorkMode(ChatView.WorkMode.HISTORY)
    }

    private fun findViews() {
        chatView = findViewById(R.id.chat_view)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (historyItem != null) {
            chatView.setHistoryItem(historyItem)
            chatView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE)
            chatView.updateViews()
        }
    }

    override fun onDetachedFromWindow() {
        chatView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN)

        super.onDetachedFromWindow()
    }

    /**
     * chatView is bound in the constructor, so this can be called at any time after construction;
     * a null listener is handed on as is.
     */
    fun setChatListener(chatListener: ChatView.ChatViewListener?) {
        chatView.setListener(chatListener)
    }
}
