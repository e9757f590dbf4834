/*
 * Builds a profile screen view: it inflates one layout into itself, caches its children in
 * lateinit fields, and offers binder methods through which a caller fills those children. Each
 * bind or show method gets a visibility flag or nullable data. It then either fills a child and
 * makes it visible, or clears and hides it. Click handlers arrive as lambdas or Action objects and
 * are wrapped in listeners that ignore the clicked view. Errors are shown as one snackbar on the
 * root layout, which replaces any snackbar still on screen. The binders only work after the init
 * block has run findViews.
 */
package app.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.Action
import app.map.model.ThemeColor
import base.BaseView
import com.google.android.material.snackbar.Snackbar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.user_info.views.LinkToProfilePart
import ru.zenrenix.taxophone.ui.user_info.views.ProfileButton
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class ProfileView2(context: Context) : BaseView(context), ProfileView {
    /**
     * The latest snackbar, kept so that showError can dismiss it and its action can close it; null
     * until the first error.
     */
    private var snackbar: Snackbar? = null
    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // Passing attachToRoot true adds the layout's children under this view, so findViews can
        // find them with this view's own findViewById.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_user_info_view, this, true)
        findViews()
    }

    /**
     * A null action makes the click a no-op; the view argument is not used.
     */
    private fun invokeClickAction(action: Action?, view: View?) {
        action?.call()
    }

    /**
     * This field and the other lateinit views are assigned only in findViews; reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var profileImageView: ImageView

    lateinit var clientNameTextView: TextView

    lateinit var  clientRatingTextView: TextView

    lateinit var profileClickableView: View

    lateinit var  profileEditImageView: ImageView

    lateinit var  balanceLink:             LinkToProfilePart

    lateinit var tripsProfileButton : ProfileButton

    lateinit var bonusesProfileButton : ProfileButton

    lateinit var inviteProfileButton : ProfileButton

    lateinit var  bonusLink : LinkToProfilePart

    lateinit var  whiteFlap : View

    lateinit var  loadInProgress : ProgressBar

    lateinit var rootLayout : ConstraintLayout

    /**
     * Looks up each child once by id. The type argument, or the field's declared type where there
     * is none, sets the class the result is used as.
     */
    private fun findViews() {
        rootLayout = findViewById<ConstraintLayout>(ru.zenrenix.taxophone.R.id.root_view)
        profileImageView = findViewById<ImageView>(ru.zenrenix.taxophone.R.id.menu_header_icon)
        clientNameTextView = findViewById<TextView>(ru.zenrenix.taxophone.R.id.menu_header_icon_need_auth)
        clientRatingTextView = findViewById<TextView>(ru.zenrenix.taxophone.R.id.menu_header_user_rating)
        profileClickableView = findViewById<View>(ru.zenrenix.taxophone.R.id.rounded_corners_background)
        profileEditImageView = findViewById<ImageView>(ru.zenrenix.taxophone.R.id.profile_edit_icon)
        balanceLink = findViewById<LinkToProfilePart>(ru.zenrenix.taxophone.R.id.detail_link)
        tripsProfileButton = findViewById<ProfileButton>(ru.zenrenix.taxophone.R.id.trips)
        bonusesProfileButton = findViewById<ProfileButton>(ru.zenrenix.taxophone.R.id.bonuses)
        inviteProfileButton = findViewById<ProfileButton>(ru.zenrenix.taxophone.R.id.invites)
        // friendsBonusesProfileButton is declared further down, yet it is assigned here together
        // with the other buttons.
        friendsBonusesProfileButton = findViewById(ru.zenrenix.taxophone.R.id.friends_bonuses)
        bonusLink = findViewById<LinkToProfilePart>(ru.zenrenix.taxophone.R.id.promo_info_link)
        whiteFlap = findViewById(ru.zenrenix.taxophone.R.id.white_flap)
        loadInProgress = findViewById(ru.zenrenix.taxophone.R.id.load_progress)
    }

    private fun onBalanceClick(balanceClickHandler: () -> Unit, view: View?) {
        balanceClickHandler.invoke()
    }

    private fun onBonusClick(bonusClickHandler: () -> Unit, view: View?) {
        bonusClickHandler.invoke()
    }

    /**
     * The two links are handled independently. The hide branch clears the text and removes the
     * listener, so a hidden link keeps no handler from an earlier bind.
     */
    override fun bindLinks(
        showBalance: Boolean,
        showBonus: Boolean,
        balanceClickHandler: () -> Unit,
        bonusClickHandler: () -> Unit
    ) {
        if (showBalance) {
            balanceLink.text = getResources().getString(ru.zenrenix.taxophone.R.string.profile_option_balance_link)
            balanceLink.image = BitmapUtils.getDrawable(ru.zenrenix.taxophone.R.drawable.ic_profile_link)
            balanceLink.updateViews();
            // The lambda captures this call's handler, so a later bindLinks replaces it.
            balanceLink.setOnClickListener { v: View? -> onBalanceClick(balanceClickHandler, v) }
            balanceLink.setVisibility(View.VISIBLE)
        } else {
            balanceLink.text = null
            balanceLink.updateViews();
            balanceLink.setOnClickListener(null);
            balanceLink.setVisibility(View.GONE)
        }

        if (showBonus) {
            bonusLink.text = getResources().getString(ru.zenrenix.taxophone.R.string.profile_option_promo_link)
            bonusLink.image = BitmapUtils.getDrawable(ru.zenrenix.taxophone.R.drawable.ic_bonus_conditions)
            bonusLink.updateViews();
            bonusLink.setOnClickListener { v: View? -> onBonusClick(bonusClickHandler, v) }
            bonusLink.setVisibility(View.VISIBLE)
        } else {
            bonusLink.text = null
            bonusLink.updateViews();
            bonusLink.setOnClickListener(null);
            bonusLink.setVisibility(View.GONE)
        }
    }


    /**
     * The BaseView hook is left empty, because every child is refreshed by its own binder.
     */
    protected override fun updateViews() {
        // nop
    }

    private fun onSnackbarActionClick(view: View?) {
        // The !! relies on showError having set snackbar, and showError is the only place that
        // registers this action.
        snackbar!!.dismiss()
    }

    private fun onProfileClick(clickHandler: () -> Unit, view: View?) {
        clickHandler.invoke()
    }

    private fun getActionIcon(): Drawable {
        // Builds the top bar's action icon from ic_profile_more and two color resources.
        return BitmapUtils.getTintedStateDrawable(R.drawable.ic_profile_more, R.color.order_history_header_text_color, R.color.order_history_text_color)
    }

    override fun bindProfile(
        photo: Bitmap?,
        name: String,
        rating: String?,
        clickHandler: () -> Unit
    ) {
        // A new listener replaces the previous one on each bind, so only the latest clickHandler
        // runs.
        profileClickableView.setOnClickListener { v: View? -> onProfileClick(clickHandler, v) }
        // An empty name hides the name view: "" gives GONE with no text, and any other string is
        // shown.
        if (name.length > 0) {
            clientNameTextView.setText(name);
            clientNameTextView.setVisibility(View.VISIBLE)
        } else {
            clientNameTextView.setText(null);
            clientNameTextView.setVisibility(View.GONE)
        }
        // A null or empty rating hides the view and removes the star icon, so no star is left
        // without a number.
        if (rating != null && rating.length > 0) {
            clientRatingTextView.setText(rating);
            clientRatingTextView.setVisibility(View.VISIBLE)
            val ratingIcon = BitmapUtils.getDrawable(R.drawable.ic_small_star)
            clientRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(ratingIcon, null, null, null)
        } else {
            clientRatingTextView.setText(null);
            clientRatingTextView.setVisibility(View.GONE)
            clientRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }
        // A real photo fills the frame with no padding. The fallback icon gets padding on every
        // side and CENTER_INSIDE, so it is never scaled up.
        if (photo != null) {
            profileImageView.setPadding(0, 0, 0, 0);
            profileImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            profileImageView.setImageBitmap(photo)
        } else {
            // getDimension returns pixels as a float, and toInt drops the fraction, so 12.75
            // becomes 12.
            val paddingPixels: Int = getResources().getDimension(R.dimen.menu_header_icon_padding).toInt()
            profileImageView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels)
            val photoStub = BitmapUtils.getDrawable(R.drawable.ic_profile_default)
            profileImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profileImageView.setImageDrawable(photoStub)
        }
        // The edit icon is set and shown on every bind, whatever the photo, name or rating.
        val profileEditIcon = BitmapUtils.getDrawable(R.drawable.ic_profile_edit)
        profileEditImageView.setImageDrawable(profileEditIcon);
        profileEditImageView.setVisibility(View.VISIBLE)
    }

    override fun setCommonLoadProgress(visible: Boolean) {
        // This indicator and loadInProgress below are toggled separately; each call changes only
        // its own view.
        whiteFlap.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    override fun showLoading(visible: Boolean) {
        loadInProgress.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * Assigned in findViews along with the other views.
     */
    lateinit var friendsBonusesProfileButton : ProfileButton

    /**
     * showBonuses, showTrips, showInvite and showFriendsBonuses share one pattern. Hiding only
     * changes visibility, and the old title, image and value stay on the button.
     */
    override fun showBonuses(visible: Boolean, title: String, iconDrawable: Drawable, value: String) {
        if (visible) {
            bonusesProfileButton.setVisibility(View.VISIBLE);
            bonusesProfileButton.title = title
            bonusesProfileButton.image = iconDrawable
            bonusesProfileButton.value = value
            // Called after all three properties are set, and only on the visible branch.
            bonusesProfileButton.updateViews()
        } else {
            bonusesProfileButton.setVisibility(View.GONE)
        }
    }

    override fun showTrips(visible: Boolean, title: String, iconDrawable: Drawable, value: String) {
        if (visible) {
            tripsProfileButton.setVisibility(View.VISIBLE);
            tripsProfileButton.title = title
            tripsProfileButton.image = iconDrawable
            tripsProfileButton.value = value
            tripsProfileButton.updateViews()
        } else {
            tripsProfileButton.setVisibility(View.GONE)
        }
    }

    override fun showInvite(visible: Boolean, title: String, iconDrawable: Drawable, value: String) {
        if (visible) {
            inviteProfileButton.setVisibility(View.VISIBLE);
            inviteProfileButton.title = title
            inviteProfileButton.image = iconDrawable
            inviteProfileButton.value = value
            inviteProfileButton.updateViews()
        } else {
            inviteProfileButton.setVisibility(View.GONE)
        }
    }

    override fun showFriendsBonuses(
        visible: Boolean,
        title: String,
        iconDrawable: Drawable,
        value: String
    ) {
        if (visible) {
            friendsBonusesProfileButton.setVisibility(View.VISIBLE);
            friendsBonusesProfileButton.title = title
            friendsBonusesProfileButton.image = iconDrawable
            friendsBonusesProfileButton.value = value
            friendsBonusesProfileButton.updateViews()
        } else {
            friendsBonusesProfileButton.setVisibility(View.GONE)
        }
    }

    override fun showError(errorMessage: String) {
        // A snackbar still on screen is dismissed first, so two errors in a row never stack.
        if (snackbar != null) {
            if (snackbar!!.isShown()) {
                snackbar!!.dismiss()
            }
        }
        // The new snackbar replaces the reference, which is what the action and the next showError
        // use.
        snackbar = Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_SHORT)
        snackbar!!.setAction(R.string.app_error_dialog_btn) { view -> onSnackbarActionClick(view) }
        snackbar!!.show()
    }

    /**
     * Configures a top bar owned by the caller: display flags, then a white background, the back
     * listener, the title and the action button. updateViews is called last, after every setter.
     */
    override fun configureTopBar(topBarView: TopBarView, backAction: Action?, actionListener: TopBarView.ActionListener?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.setTitleSingleLine()
        val themeColor: ThemeColor = ThemeColor.WHITE
        topBarView.setBackgroundType(themeColor)
        topBarView.setBackBackgroundType(themeColor)
        // A null backAction leaves the back button clickable, but the click does nothing.
        topBarView.getBackButton().setOnClickListener(View.OnClickListener { view -> invokeClickAction(backAction, view) })
        // The title is read through the top bar's own resources rather than this view's.
        topBarView.setTitle(topBarView.getResources().getString(R.string.activity_auth_title_after))
        topBarView.setActionButton(getActionIcon(), actionListener)
        topBarView.updateViews()
    }
}
