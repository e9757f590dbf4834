/*
 * Shows a swipe-to-refresh list of history items, backed by a JaldaToHistoryAdapter in a vertical
 * LinearLayoutManager. The pull-to-refresh gesture is forwarded to RefreshListener, and item
 * clicks reach the selection callback after a short delay.
 */
package app.injectors

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jaldato.JaldaToHistoryAdapter
import ru.zenrenix.taxophone.R
import base.BaseView

@SuppressLint("ViewConstructor")
class RenviLorListView(context: Context) : BaseView(context) {
    private lateinit var bundlesRecyclerView: RecyclerView

    internal val adapter = JaldaToHistoryAdapter()
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Read each time the refresh gesture fires, so it can be set or replaced at any point after
     * construction.
     */
    var listener: RefreshListener? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_list_view, this, true)
        bindViews()
        registerScrollableView(bundlesRecyclerView)
        setupRecyclerView()
        setupRefresh()
    }

    private fun setupRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        // This class never calls setRefreshing(false), so whoever handles onRefresh is left to
        // stop the spinner.
        swipeRefreshLayout.setOnRefreshListener { listener?.onRefresh() }
    }

    private fun setupRecyclerView() {
        bundlesRecyclerView.layoutManager = LinearLayoutManager(context)
        bundlesRecyclerView.adapter = adapter
    }

    private fun bindViews() {
        bundlesRecyclerView = findViewById(R.id.recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
    }

    /**
     * Nothing is refreshed here; rows change only through the adapter.
     */
    override fun updateContent() {}

    fun setItemSelectionListener(itemSelectionListener: ((position: Int) -> Unit)?) {
        if (itemSelectionListener != null) {
            // Each click is delivered 250 ms later on the main thread, with the position captured
            // at click time.
            adapter.setOnItemClickListener { position ->
                Handler(Looper.getMainLooper()).postDelayed(
                    { itemSelectionListener(position) },
                    250
                )
            }
        } else {
            // Null clears the adapter's click handler, so item clicks are no longer delivered.
            adapter.setOnItemClickListener(null)
        }
    }

    interface RefreshListener {
        fun onRefresh()
    }

    companion object {
    }
}
