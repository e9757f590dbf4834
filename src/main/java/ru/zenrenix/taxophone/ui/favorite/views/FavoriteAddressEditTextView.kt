/*
 * Shows an editable favourite-address field with an icon, labels, a progress bar and a delete
 * icon. Setup inflates the layout, binds the child views, then attaches listeners and input
 * filters, in that order, because the listeners use the lateinit fields. Text typed by the user is
 * emitted on contentChangeObservable only while this view is visible and textChangeEnabled is
 * true. setAddressText clears that flag and sets it again 100 ms later, so text set by code is not
 * emitted. Touch, clear and Done actions are passed on to AddressEditListener, and focus changes
 * swap the background and icon tint.
 */
package ru.zenrenix.taxophone.ui.favorite.views

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.capitalizeFirst
import events.AddressChangeObservable
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import base.BaseView
import views.CommentInputFilter

class FavoriteAddressEditTextView(context: Context, attrs: AttributeSet?): BaseView(context,attrs) {

    lateinit var rootLayout: ConstraintLayout
    lateinit var iconImageView: ImageView
    lateinit var deleteImageView: ImageView
    lateinit var searchEditText: EditText
    lateinit var subTitleTextView: TextView
    lateinit var supTitleTextView: TextView
    lateinit var searchProgressBar: ProgressBar

    /**
     * While no listener is set, touch, clear and submit events are dropped.
     */
    private var addressRemoveListener: AddressEditListener? = null

    // Needed for filter the first event of text changing
    private var textChangeEnabled = false

    /**
     * Emits the raw, untrimmed text on each accepted change.
     */
    val contentChangeObservable: AddressChangeObservable = AddressChangeObservable.create()

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.favorite_address_edit_view, this, true)
        bindViews()
        bindListeners()
        installInputFilters()
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.root_view)
        iconImageView = findViewById(R.id.address_icon)
        supTitleTextView = findViewById(R.id.address_name_sup)
        searchEditText = findViewById(R.id.address_name)
        subTitleTextView = findViewById(R.id.address_name_sub)
        searchProgressBar = findViewById(R.id.progress_icon)
        deleteImageView = findViewById(R.id.icon_delete_address)
        iconImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_favorite_inactive))
        supTitleTextView.text = context.getText(R.string.favorite_address_label)
    }

    private fun bindListeners() {

        deleteImageView.setOnClickListener {
            // Clicks are ignored unless this whole view is visible.
            if (visibility == View.VISIBLE) {
                // setText(null) runs the text watcher first; when textChangeEnabled is true it
                // emits "" and calls onClearClicked, before the direct call below.
                searchEditText.setText(null)
                subTitleTextView.text = null
                addressRemoveListener?.onClearClicked()
            }
        }

        searchEditText.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) { }

            override fun beforeTextChanged(seq: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(seq: CharSequence?, start: Int, before: Int, count: Int) {
                // Checks this view's own visibility, not the EditText's, together with the flag
                // set by setAddressText.
                if (visibility == View.VISIBLE && textChangeEnabled) {
                    contentChangeObservable.emit(seq.toString())

                    // Emptying the field by typing clears the subtitle and notifies the listener,
                    // just like the delete icon.
                    if (seq.toString().isEmpty()) {
                        addressRemoveListener?.onClearClicked()
                        subTitleTextView.text = null
                    }

                }
            }

        })

        searchEditText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                rootLayout.setBackgroundResource(R.drawable.edited_address_background_default_favorite)
                iconImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_favorite_inactive))
            } else {
                rootLayout.setBackgroundResource(R.drawable.edited_address_background_no_focus)
                iconImageView.setImageDrawable(BitmapUtils.getTintedDrawable(
                        R.drawable.icon_favorite_inactive,
                        R.color.driver_msg_background_color))
            }
        }

        searchEditText.setOnTouchListener { view, motionEvent ->
            if (MotionEvent.ACTION_UP == motionEvent.action) {
                addressRemoveListener?.onSearchFieldTouched()
            }
            // Returning false lets the EditText still handle the touch itself.
            false
        }

        searchEditText.setOnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addressRemoveListener?.onSearchSubmitted()
            }
            // Returning false leaves the action to the EditText's own handling as well.
            false
        }

    }

    private fun installInputFilters() {
        // Keeps the filters already on the field and appends CommentInputFilter after them.
        val filters: MutableList<InputFilter> = ArrayList()
        val arrayList = searchEditText.filters
        filters.addAll(arrayList)
        filters.add(CommentInputFilter())
        searchEditText.filters = filters.toTypedArray()
    }

    fun getFocus() {
        // requestFocus fails while in touch mode unless the view is focusable in touch mode, so
        // this must come first.
        prepareFocus()
        searchEditText.requestFocus()
        rootLayout.setBackgroundResource(R.drawable.edited_address_background_default_favorite)
        searchEditText.text?.let {
            // Puts the cursor at the end: for "Main st" the selection is 7.
            searchEditText.setSelection(it.length)
        }
    }

    private fun prepareFocus() {
        searchEditText.isFocusableInTouchMode = true
    }

    fun getAddressText(): String {
        // Trimmed: "  Lenin 5 " gives "Lenin 5".
        return searchEditText.text.toString().trim()
    }

    override fun refresh() { }

    fun setAddressText(text: String?) {
        // Needed for filter the first event of text changing
        textChangeEnabled = false
        searchEditText.setText(text)
        searchEditText.setSelection(searchEditText.text.length)
        // Edits the user makes within these 100 ms are not emitted either.
        searchEditText.postDelayed({ textChangeEnabled = true }, 100)
    }

    fun setSubtitle(title: String?) {
        subTitleTextView.text = title
    }

    fun setAddressRemoveListener(listener: AddressEditListener) {
        addressRemoveListener = listener
    }

    fun setSubtitleText(text: String?) {
        // Null or "" clears the subtitle; other text goes through capitalizeFirst.
        if (text.isNullOrEmpty()) {
            subTitleTextView.text = null
        } else {
            subTitleTextView.text = text.capitalizeFirst()
        }
    }

    fun setTitleText(text: String?) {
        if (text.isNullOrEmpty()) {
            searchEditText.setText(null)
        } else {
            // textChangeEnabled is not touched here, so when it is true this text is emitted.
            // "Lenin st" becomes "Lenin st, " with the cursor at 10, ready for more input.
            searchEditText.setText("$text, ")
            searchEditText.setSelection(searchEditText.text.length)
        }
    }

    fun showLoading(loading: Boolean) {
        if (loading) {
            // INVISIBLE keeps the icon's space while the spinner shows; when loading ends the
            // spinner becomes GONE.
            iconImageView.visibility = View.INVISIBLE
            searchProgressBar.visibility = View.VISIBLE
        } else {
            searchProgressBar.visibility = View.GONE
            iconImageView.visibility = View.VISIBLE
        }
    }

    interface AddressEditListener {
        fun onSearchFieldTouched()
        fun onClearClicked()
        fun onSearchSubmitted()
    }
}
