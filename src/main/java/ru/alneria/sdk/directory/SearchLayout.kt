/*
 * SearchLayout is a LinearLayout that inflates a search input, a results list and a loading
 * indicator through a themed context, then binds them to a SearchViewModel taken from the view
 * tree. On each attach it looks up the lifecycle owner, gets the view model, wires the list and
 * starts collecting uiState while the owner is RESUMED. Public calls made before the view model
 * exists run as coroutines in supportScope and suspend on deferredViewModel until initViewModel
 * completes it. Detaching cancels the collector and supportScope, and the next attach creates a
 * new scope.
 */
package ru.alneria.sdk.directory

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.get
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.alneria.sdk.R
import ru.alneria.sdk.databinding.DgisSearchAndSuggestLayoutBinding
import ru.alneria.sdk.ui.dp

/** Contextwrapper для применения пользовательских тем. */
fun contextWrapper(context: Context): Context {
    val typedValue = TypedValue()
    // With resolveRefs set to true, a theme that defines dgis_searchTheme yields its style id in
    // data, and that id becomes the wrapper's theme; otherwise the built-in automatic search style
    // is used.
    return if (context.theme.resolveAttribute(R.attr.dgis_searchTheme, typedValue, true)) {
        ContextThemeWrapper(context, typedValue.data)
    } else {
        ContextThemeWrapper(context, R.style.DGisTheme_Search_Auto)
    }
}

/**
 * Готовый UI-виджет для поиска.
 *
 * @param options Опции для поиска
 */
class SearchLayout : LinearLayout {

    /** Ссылка на viewModel для работы с данными*/
    internal lateinit var viewModel: SearchViewModel
    /**
     * Set in onAttachedToWindow, so reading it before the first attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lifecycleOwner: LifecycleOwner
    private lateinit var lifecycleScope: LifecycleCoroutineScope
    internal val binding: DgisSearchAndSuggestLayoutBinding

    internal val searchInputView: SearchInputView
    internal val recyclerView: RecyclerView
    internal val searchAndSuggestRVAdapter: SearchAndSuggestsAdapter
    internal val loadingIndicator: CircularProgressIndicator
    private val initOptions: SearchOptions
    /**
     * Created eagerly so that calls before the first attach are queued. It has no dispatcher, so
     * its coroutines run on Dispatchers.Default. It is null between a detach and the next attach,
     * and calls made then launch nothing.
     */
    private var supportScope: CoroutineScope? = CoroutineScope(SupervisorJob())
    private var uiStateJob: Job? = null
    /**
     * The adapter and RecyclerView outlive detach, so these flags stop a second attach from
     * registering the item callback or divider again.
     */
    private var adapterCallbackAdded = false
    private var dividerAdded = false

    /**
     * Only the first complete call takes effect, so after a re-attach any awaiting code still
     * receives the first view model.
     */
    private val deferredViewModel = CompletableDeferred<SearchViewModel>()

    /**
     * Создание представления поиска
     *
     * @param context Контекст
     * @param options Параметры поиска
     */
    constructor(context: Context, options: SearchOptions) : super(context) {
        // The three-argument inflate adds the inflated root as a child of this layout, so
        // binding.root is that child and not this view.
        binding = DgisSearchAndSuggestLayoutBinding.inflate(
            LayoutInflater.from(contextWrapper(this.context)), /* root = */ this, /* attachToRoot = */ true
        )
        searchInputView = binding.dgisSearchInputView
        recyclerView = binding.dgisSearchResultsView
        searchAndSuggestRVAdapter = SearchAndSuggestsAdapter()
        loadingIndicator = binding.dgisSearchLoadingIndicator
        initOptions = options
    }

    /**
     * Создание представления поиска
     *
     * @param context Контекст
     * @param attrs XML-атрибуты представления
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        binding = DgisSearchAndSuggestLayoutBinding.inflate(
            LayoutInflater.from(contextWrapper(this.context)), /* root = */ this, /* attachToRoot = */ true
        )
        searchInputView = binding.dgisSearchInputView
        recyclerView = binding.dgisSearchResultsView
        searchAndSuggestRVAdapter = SearchAndSuggestsAdapter()
        loadingIndicator = binding.dgisSearchLoadingIndicator
        // Options come from the XML attributes of this view.
        initOptions = SearchOptions.fromAttributes(context, attrs)
    }

    /**
     * Создание представления поиска
     *
     * @param context Контекст
     */
    constructor(context: Context) : super(context) {
        binding = DgisSearchAndSuggestLayoutBinding.inflate(
            LayoutInflater.from(contextWrapper(this.context)), /* root = */ this, /* attachToRoot = */ true
        )
        searchInputView = binding.dgisSearchInputView
        recyclerView = binding.dgisSearchResultsView
        searchAndSuggestRVAdapter = SearchAndSuggestsAdapter()
        loadingIndicator = binding.dgisSearchLoadingIndicator
        initOptions = SearchOptions()
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this.windowToken, 0)
    }

    private fun initViewModel() {
        // Настройка View Model для работы с данными
        val initOptions = this.initOptions
        val viewModelFactory = SearchViewModel.Factory(initOptions)
        // ViewModelProvider caches by class per store owner, so the factory runs only the first
        // time; later attaches reuse that instance and ignore the initOptions passed here. The !!
        // throws if the view has no ViewTreeViewModelStoreOwner.
        viewModel = ViewModelProvider(this.findViewTreeViewModelStoreOwner()!!, viewModelFactory)
            .get<SearchViewModel>()

        // Resumes every coroutine suspended in deferredViewModel.await().
        deferredViewModel.complete(viewModel)

        searchInputView.setViewModel(viewModel)
        // The callback is registered on the first attach only.
        if (!adapterCallbackAdded) {
            adapterCallbackAdded = true
            searchAndSuggestRVAdapter.addAdapterItemCallback(viewModel.getAdapterItemCallback())
        }
    }

    /**
     * Добавить обратный вызов событий для элементов поиска.
     *
     * @param callback Обратный вызов для событий поиска.
     */
    public fun addSearchViewCallback(callback: SearchViewCallback) {
        supportScope?.launch {
            // Suspends until initViewModel has run during attach.
            val viewModel = deferredViewModel.await()
            viewModel.addSearchViewCallback(callback)
        }
    }

    /**
     * Точка доступа к объекту [SearchViewConfigurator] для настройки поведения
     * [SearchViewModel].
     */
    public fun configureSearchEngine(block: SearchViewConfigurator.() -> Unit) {
        supportScope?.launch {
            val viewModel = deferredViewModel.await()
            // The block runs with the view model as its receiver, through the
            // SearchViewConfigurator type.
            viewModel.block()
        }
    }

    /** Скрыть результаты поиска. */
    public fun hideResults() {
        // Runs right away, while the view-model call is queued until the view model is ready.
        hideKeyboard()
        supportScope?.launch {
            val viewModel = deferredViewModel.await()
            viewModel.hideSearchResults()
        }
        binding.dgisSearchInputView.clearFocus()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (supportScope == null) {
            supportScope = CoroutineScope(SupervisorJob())
        }

        // Throws if the view is not inside a hierarchy that provides a ViewTreeLifecycleOwner.
        lifecycleOwner = this.findViewTreeLifecycleOwner()!!
        lifecycleScope = lifecycleOwner.lifecycleScope
        initViewModel()

        // Setting this on every attach replaces the previous listener, so only one is active.
        binding.dgisSearchCloseButton.setOnClickListener {
            viewModel.closeSearch()
        }

        // The divider decoration is added on the first attach only.
        if (!dividerAdded) recyclerView.addItemDecoration(
            MaterialDividerItemDecoration(
                recyclerView.context, MaterialDividerItemDecoration.VERTICAL
            ).apply {
                val typedValue = TypedValue()
                recyclerView.context.theme.resolveAttribute(
                    R.attr.dgis_searchPrimaryBackgroundColor, typedValue, true
                )
                setDividerColor(typedValue.data)
                setDividerInsetStart(dp(recyclerView.context, 56))
                setLastItemDecorated(false)
                setDividerThickness(dp(recyclerView.context, 1))
            })

        // Set after the check, so the divider is added on the first attach only.
        dividerAdded = true
        recyclerView.adapter = searchAndSuggestRVAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        // Прячем виртуальную клавиатуру при скроле
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Reacts only when the user starts dragging, not to settling or programmatic
                // scrolls.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard()
                }
            }
        })

        // repeatOnLifecycle cancels the collection when the owner drops below RESUMED and restarts
        // it on the next resume. The Job is kept so that detach can stop it.
        uiStateJob = lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.uiState.collect { uiState ->
                    when (uiState) {
                        SearchUiState.Loading -> {
                            recyclerView.visibility = View.GONE
                            loadingIndicator.visibility = View.VISIBLE
                        }
                        is SearchUiState.Success -> {
                            // Visibility changes wait for the commit callback, so the list appears
                            // only after the new items are applied.
                            searchAndSuggestRVAdapter.submitList(uiState.value) {
                                recyclerView.visibility = View.VISIBLE
                                loadingIndicator.visibility = View.GONE
                            }
                        }
                        // Both views are hidden, which leaves only the input visible.
                        SearchUiState.NoResults -> {
                            loadingIndicator.visibility = View.GONE
                            recyclerView.visibility = View.GONE
                        }
                        SearchUiState.SearchClosed -> {
                            // Removes the inflated content from this layout. Nothing in this class
                            // inflates it again.
                            this@SearchLayout.removeView(binding.root)
                        }
                        is SearchUiState.UpdatedQueryFromSuggest -> {
                            // The list and the indicator are both shown while the suggestion text
                            // goes into the input. shouldUpdateQuery decides whether that text
                            // also starts a search.
                            recyclerView.visibility = View.VISIBLE
                            loadingIndicator.visibility = View.VISIBLE

                            searchInputView.updateQueryTextFromSuggest(
                                query = uiState.text, shouldSearch = uiState.shouldUpdateQuery
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels queued calls and the state collector; the next attach starts a new collector.
        uiStateJob?.cancel()
        uiStateJob = null
        // A cancelled scope cannot launch again, so it is cleared here, and onAttachedToWindow
        // creates a new one.
        supportScope?.cancel()
        supportScope = null
    }
}
