/*
 * Bottom bar whose buttons change with the display type. ORDER shows cancel, plus driver call when
 * a company or driver phone exists. HISTORY shows back-to-history, and ATTRS shows only the close
 * button. Callers set the type, listener and orders, then call updateView, since setting the type
 * alone changes nothing on screen. Cancel and back-to-history share one handler, and each button
 * group takes clicks on its inner order_button_clickable_back view.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout

import app.format.CollectionUtils

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity

import base.BaseView

class JaldaToBottomView2(
  context: Context
) : BaseView(context) {

  companion object

  @Keep
  enum class DisplayType {
    ORDER,
    HISTORY,
    ATTRS
  }

  /**
   * With no listener set, clicks on these buttons are ignored.
   */
  interface Listener {
    fun onCancelRequested()
    fun onCloseAttrsRequested()
  }

  lateinit var cancelButton: ConstraintLayout
  lateinit var driverCallButton: ConstraintLayout
  lateinit var backHistoryButton: ConstraintLayout
  lateinit var closeAttrsButton: Button

  private var displayType: DisplayType? = null
  private var listener: Listener? = null
  /**
   * Guards scaleIconPadding so it runs once; without it each ORDER refresh would grow the padding
   * by another 25%.
   */
  private var cancelIconScaled = false
  /**
   * Set to true only when a cancel or back-to-history click reached a listener; nothing here sets
   * it back.
   */
  private var cancelRequested = false

  /**
   * Read by allOrdersCompleted to choose the cancel button label.
   */
  var orders: List<JaldaToOrder> = CollectionUtils.emptyList()

  private fun initLayout() {
    LayoutInflater.from(context).inflate(R.layout.layout_bundle_bottom_view, this, true)
    // Must run before the setup calls below, which read these lateinit fields.
    bindButtons()
    setupCancelButton()
    setupCloseAttrsButton()
    setupBackHistoryButton()
  }

  private fun setupCloseAttrsButton() {
    closeAttrsButton.setText(R.string.fragment_referral_code_checked_button)
    closeAttrsButton.setOnClickListener { view ->
      onCloseAttrsClick(this, view)
    }
  }

  private fun onCloseAttrsClick(owner: JaldaToBottomView2, view: View) {
    owner.listener?.onCloseAttrsRequested()
  }

  private fun bindButtons() {
    cancelButton = findViewById(R.id.order_cancel_button)
    driverCallButton = findViewById(R.id.driver_call_button)
    backHistoryButton = findViewById(R.id.back_history_button)
    closeAttrsButton = findViewById(R.id.close_attrs)
  }

  /**
   * An empty list gives false, so the label stays "cancel". For example, [completed, null] gives
   * true and [completed, open] gives false.
   */
  private fun allOrdersCompleted(): Boolean {
    if (orders.isEmpty()) {
      return false
    }
    // Null entries are skipped
    return orders.all { it == null || it.isOrderCompleted() }
  }

  /**
   * Does nothing unless both arguments are non-null; the listener goes on the inner clickable
   * view, not the group.
   */
  private fun attachClickListener(group: ViewGroup?, listener: View.OnClickListener?) {
    if (group != null && listener != null) {
      group.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener(listener)
    }
  }

  private fun setButtonEnabled(group: ViewGroup?, enabled: Boolean) {
    if (group == null) {
      return
    }
    group.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled = enabled
    // A disabled button dims its image to 0.45 alpha, and an enabled one shows it at full opacity.
    group.findViewById<ImageView>(R.id.order_button_image)?.alpha = if (enabled) 1.0f else 0.45f
  }

  private fun setButtonIcon(group: ViewGroup?, iconResId: Int) {
    group?.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(
      BitmapUtils.getDrawable(iconResId)
    )
  }

  private fun setButtonText(group: ViewGroup?, textResId: Int) {
    group?.findViewById<TextView>(R.id.button_text)?.setText(textResId)
  }

  /**
   * Without a listener, the click does nothing and cancelRequested stays false.
   */
  private fun onCancelClick(owner: JaldaToBottomView2, view: View) {
    owner.listener?.let {
      it.onCancelRequested()
      owner.cancelRequested = true
    }
  }

  private fun setupCancelButton() {
    setCancelAction(cancelButton)
  }

  // The back-to-history button reuses the cancel handler
  private fun setupBackHistoryButton() {
    setCancelAction(backHistoryButton)
  }

  /**
   * A null type leaves the current visibility as it is.
   */
  override fun updateView() {
    when (displayType) {
      DisplayType.ORDER -> showOrderLayout()
      DisplayType.HISTORY -> showHistoryLayout()
      DisplayType.ATTRS -> showAttrsLayout()
      null -> Unit
    }
  }

  fun setCallDriverClickHandler(listener: View.OnClickListener?) {
    attachClickListener(driverCallButton, listener)
  }

  /**
   * Only stores the type; updateView applies it.
   */
  fun setDisplayType(displayType: DisplayType?) {
    this.displayType = displayType
  }

  fun setDriverCallEnableState(enabled: Boolean) {
    setButtonEnabled(driverCallButton, enabled)
  }

  fun setListener(listener: Listener?) {
    this.listener = listener
  }

  private fun setCancelAction(group: ViewGroup) {
    attachClickListener(group) { view ->
      onCancelClick(this, view)
    }
  }

  private fun setCancelButtonText(textResId: Int) {
    setButtonText(cancelButton, textResId)
  }

  /**
   * INVISIBLE keeps each hidden button's space, so the bar's layout does not shift between types.
   */
  private fun showAttrsLayout() {
    closeAttrsButton.visibility = View.VISIBLE
    backHistoryButton.visibility = View.INVISIBLE
    driverCallButton.visibility = View.INVISIBLE
    cancelButton.visibility = View.INVISIBLE
  }

  private fun showHistoryLayout() {
    setButtonText(backHistoryButton, R.string.bundles_history_menu_title)
    setButtonIcon(backHistoryButton, R.drawable.ic_back_to_history)
    backHistoryButton.visibility = View.VISIBLE
    driverCallButton.visibility = View.INVISIBLE
    cancelButton.visibility = View.INVISIBLE
    closeAttrsButton.visibility = View.INVISIBLE
  }

  private fun showOrderLayout() {
    setCancelButtonText(
      if (allOrdersCompleted()) R.string.special_transport_close_bundle
      else R.string.special_transport_cancel_bundle
    )
    setButtonIcon(cancelButton, R.drawable.ic_order_cancel)
    if (!cancelIconScaled) {
      cancelIconScaled = true
      scaleIconPadding(cancelButton.findViewById(R.id.order_button_image))
    }
    cancelButton.visibility = View.VISIBLE
    // Either phone is enough to show the call button.
    if (BundlesStatusActivity.DriverCallHelper.hasCompanyPhone() || BundlesStatusActivity.DriverCallHelper.hasDriverPhone()) {
      driverCallButton.visibility = View.VISIBLE
      setButtonText(driverCallButton, R.string.call_and_exit_dialog_call_btn)
      setButtonIcon(driverCallButton, R.drawable.ic_phone)
    } else {
      driverCallButton.visibility = View.INVISIBLE
    }
    backHistoryButton.visibility = View.INVISIBLE
    closeAttrsButton.visibility = View.INVISIBLE
  }

  /**
   * Uses the left padding for all four sides, truncated to an int: left 16 gives 20 on every side,
   * and 10 gives 12.
   */
  private fun scaleIconPadding(view: ImageView?) {
    if (view != null) {
      val scaledPadding = (view.paddingLeft * 1.25f).toInt()
      view.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding)
      view.requestLayout()
    }
  }

  /**
   * init sits last, so the flags, orders and listener are initialized before initLayout runs.
   */
  init {
    initLayout()
  }
}
