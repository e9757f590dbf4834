/*
 * Draws a configurable screen header: a back button, a title, an optional subtitle, a driver
 * photo, an action icon and a themed background, at a fixed or layout-given height. Most setters
 * only store values, and updateViews applies them all in one pass, so callers set fields first and
 * then call updateViews. updateViews returns at once while isShowing() is false.
 * setTitleSingleLine and setClickListener are the exceptions and change child views immediately.
 * The height choice is applied in onMeasure and also as the root container's layout height, and
 * the background theme decides the text colors and which back-button style is used.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.map.model.DisplaySize;
import app.map.model.ThemeColor;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

public class TopBarView extends BaseView {
    private ConstraintLayout rootContainer;
    private TextView titleView;
    private TextView subtitleView;
    private View backgroundView;
    private ImageView backButtonImage;
    private ImageView actionImageView;
    private ImageView driverPhotoView;

    /**
     * Null leaves the height to the layout; NORMAL and SMALL map to header height dimensions.
     */
    private DisplaySize topBarHeightType;

    private String title;
    private String subtitle;

    private int titleGravity = Gravity.CENTER;

    /**
     * When null, updateViews leaves the background, text colors and back-button style as they
     * were.
     */
    private ThemeColor backgroundType;
    /**
     * Read only when the background theme is WHITE; it then picks among three back-button styles.
     */
    private ThemeColor backBackgroundType;

    /**
     * The back button is visible only when it is allowed and not hidden; otherwise it is GONE and
     * takes no space.
     */
    private boolean backButtonHidden;
    private boolean backButtonAllowed;
    private boolean closeByTouching = true;
    /**
     * Starts false, so the title stays hidden until setShouldShowTitle(true) is called.
     */
    private boolean showTitle;

    private Drawable driverPhoto;

    private ActionListener actionListener;
    private Drawable actionDrawable;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout();
    }

    /**
     * findViews must run before applyBackIcon, which draws into the back button view that
     * findViews looks up.
     */
    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_top_bar, this, true);

        findViews();
        applyBackIcon();
    }

    /**
     * Sets the first back arrow; updateViews later replaces it through the chosen style whenever a
     * background theme is set.
     */
    private void applyBackIcon() {
        Drawable backDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_back,
                R.color.secondary_accent_color_for_top_bar);
        backButtonImage.setImageDrawable(backDrawable);
    }

    private void findViews() {
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButtonImage = findViewById(R.id.top_bar_back_button_image_view);
        titleView = findViewById(R.id.top_bar_title_text_view);
        subtitleView = findViewById(R.id.top_bar_subtitle_text_view);
        backgroundView = findViewById(R.id.top_bar_background_view);
        driverPhotoView = findViewById(R.id.driver_photo);
        actionImageView = findViewById(R.id.action);
    }

    /**
     * Both values take effect only at the next updateViews.
     */
    public void setActionButton(Drawable actionDrawable, ActionListener actionListener) {
        this.actionDrawable = actionDrawable;
        this.actionListener = actionListener;
    }

    public void setBackButtonFlags(boolean isAllowed, boolean isHidden) {
        this.backButtonAllowed = isAllowed;
        this.backButtonHidden = isHidden;
    }

    public void setTitles(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * Changes the title immediately instead of through updateViews, and updateViews does not undo
     * it. The title becomes one line with an ellipsis at the end, bold, with a text size taken in
     * pixels from a dimension resource.
     */
    public void setTitleSingleLine() {
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.large_text_size));
    }

    public ImageView getActionImageView() {
        return actionImageView;
    }

    public View getBackButton() {
        return backButtonImage;
    }

    /**
     * Callers must check topBarHeightType for null first, as both callers here do, because a
     * switch on a null enum throws NullPointerException. Any value other than NORMAL or SMALL
     * gives 0.
     */
    public int getTopBarTargetHeight() {
        switch (topBarHeightType) {
            case NORMAL:
                return (int) getResources().getDimension(R.dimen.header_view_height);
            case SMALL:
                return (int) getResources().getDimension(R.dimen.header_view_height_small);
        }
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first, then only the height is replaced; the measured width is
        // kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (topBarHeightType != null) {
            setMeasuredDimension(getMeasuredWidth(), getTopBarTargetHeight());
        }
    }

    /**
     * Each branch sets the background, the icon and a square size. Null gives a dark round
     * selector, a white arrow and the medium icon size. WHITE gives a round shadow background, the
     * back-button color and the big size. CLEAR gives no background, a different tinted icon, the
     * big size and no padding. Any other value changes nothing.
     */
    private void applyBackButtonStyle() {
        Resources res = getResources();
        ViewGroup.LayoutParams params;

        if (backBackgroundType == null) {
            backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_dark_round_button);
            backButtonImage.setImageDrawable(
                    BitmapUtils.getColoredDrawable(R.drawable.ic_arrow_back, R.color.white));

            int size = (int) res.getDimension(R.dimen.medium_icon_size);
            // The existing layout params are changed in place and set again, so the new size is
            // laid out.
            params = backButtonImage.getLayoutParams();
            params.height = size;
            params.width = size;
            backButtonImage.setLayoutParams(params);
            backButtonImage.requestLayout();

            // Padding is applied only on the right side, which shifts the arrow left inside its
            // round background.
            int padding = (int) res.getDimension(R.dimen.micro_margin);
            backButtonImage.setPadding(0, 0, padding, 0);

        } else if (backBackgroundType == ThemeColor.WHITE) {
            backButtonImage.setBackgroundResource(R.drawable.universal_round_shadow_background);
            backButtonImage.setImageDrawable(
                    BitmapUtils.getColoredDrawable(R.drawable.ic_arrow_back, R.color.back_button_color));

            int size = (int) res.getDimension(R.dimen.big_icon_size);
            params = backButtonImage.getLayoutParams();
            params.height = size;
            params.width = size;
            backButtonImage.setLayoutParams(params);
            backButtonImage.requestLayout();

            int padding = (int) res.getDimension(R.dimen.micro_margin);
            backButtonImage.setPadding(0, 0, padding, 0);

        } else if (backBackgroundType == ThemeColor.CLEAR) {
            backButtonImage.setBackground(null);
            backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(
                    R.drawable.icon_card_remove_pressed, R.color.order_history_text_color));

            int size = (int) getResources().getDimension(R.dimen.big_icon_size);
            params = backButtonImage.getLayoutParams();
            params.height = size;
            params.width = size;
            backButtonImage.setLayoutParams(params);
            backButtonImage.requestLayout();

            backButtonImage.setPadding(0, 0, 0, 0);
            backButtonImage.requestLayout();
        }
    }

    /**
     * Sets the background, arrow color and right padding but not the size, so a size set earlier
     * by applyBackButtonStyle remains after a theme change.
     */
    private void applyDefaultBackStyle() {
        Resources res = getResources();
        int padding = (int) res.getDimension(R.dimen.micro_margin);
        backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_round_button);
        backButtonImage.setImageDrawable(BitmapUtils.getColoredDrawable(R.drawable.ic_arrow_back,
                R.color.secondary_accent_color_for_top_bar));
        backButtonImage.setPadding(0, 0, padding, 0);
    }

    /**
     * Clones the current constraints so everything else is kept, then connects the title's bottom
     * to the subtitle's top and the subtitle's top to the title's bottom, stacking the two.
     */
    private void applySubtitleBelowTitle() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        constraintSet.connect(
                R.id.top_bar_title_text_view,
                ConstraintSet.BOTTOM,
                R.id.top_bar_subtitle_text_view,
                ConstraintSet.TOP);
        constraintSet.connect(
                R.id.top_bar_subtitle_text_view,
                ConstraintSet.TOP, R.id.top_bar_title_text_view,
                ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    /**
     * Pins the title's top and bottom to the container's, which centers it vertically; this is
     * used when the subtitle is GONE.
     */
    private void centerTitleInContainer() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        constraintSet.connect(
                R.id.top_bar_title_text_view,
                ConstraintSet.TOP,
                R.id.top_bar_view_root_container,
                ConstraintSet.TOP);
        constraintSet.connect(
                R.id.top_bar_title_text_view,
                ConstraintSet.BOTTOM,
                R.id.top_bar_view_root_container,
                ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    /**
     * With no drawable, the icon is cleared, its click handler removed and the stored listener
     * dropped, so a later setActionButton must pass the listener again. INVISIBLE rather than GONE
     * keeps the icon's space in the layout.
     */
    private void updateActionButton() {
        if (actionDrawable != null) {
            actionImageView.setImageDrawable(actionDrawable);
            actionImageView.setOnClickListener(this::onActionClicked);
        } else {
            actionImageView.setImageDrawable(null);
            actionImageView.setOnClickListener(null);
            actionListener = null;
        }
        actionImageView.setVisibility(actionDrawable != null ? View.VISIBLE : View.INVISIBLE);
    }

    private void onActionClicked(View view) {
        if (actionListener != null) {
            actionListener.onAction();
        }
    }

    private void updateDriverPhoto() {
        driverPhotoView.setImageDrawable(driverPhoto);
        // INVISIBLE keeps the photo's space even when there is no photo.
        driverPhotoView.setVisibility(driverPhoto != null ? VISIBLE : INVISIBLE);
    }

    @Override
    public void updateViews() {
        // While hidden nothing is applied; stored values wait for the next call made while the
        // view is showing.
        if (!isShowing()) {
            return;
        }

        backButtonImage.setVisibility(backButtonAllowed && !backButtonHidden
                ? View.VISIBLE
                : View.GONE);
        titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        // A null or empty subtitle hides the subtitle view and, further down, makes the title
        // centered instead of stacked.
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty()
                ? View.GONE
                : View.VISIBLE);

        titleView.setText(title);
        subtitleView.setText(subtitle);
        titleView.setGravity(titleGravity);

        // Only the WHITE theme uses backBackgroundType; the other three themes use the default
        // back style.
        if (backgroundType != null) {
            switch (backgroundType) {
                case DARK_TRANSPARENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(
                            getContext().getResources(),
                            android.R.color.transparent,
                            getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    applyDefaultBackStyle();
                    break;

                case ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(
                            getContext().getResources(),
                            R.color.accent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(
                            getContext(), R.color.accent_button_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(
                            getContext(), R.color.accent_button_text_color));
                    applyDefaultBackStyle();
                    break;

                case WHITE:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(
                            getContext().getResources(),
                            android.R.color.white, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(
                            getContext(), R.color.toolbar_title_text_color));
                    subtitleView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.order_history_text_color));
                    applyBackButtonStyle();
                    break;

                case SECONDARY_ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(
                            getContext().getResources(),
                            R.color.secondary_accent_color_for_top_bar, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    applyDefaultBackStyle();
                    break;
            }
        }

        // Sets the container to the same height that onMeasure forces on this view, so children
        // lay out within it.
        if (topBarHeightType != null && rootContainer != null) {
            rootContainer.getLayoutParams().height = getTopBarTargetHeight();
            requestLayout();
        }

        if (subtitle != null && !subtitle.isEmpty()) {
            applySubtitleBelowTitle();
        } else {
            centerTitleInContainer();
        }

        updateDriverPhoto();
        updateActionButton();
    }

    public void setBackBackgroundType(ThemeColor type) {
        this.backBackgroundType = type;
    }

    public void setBackgroundType(ThemeColor backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * Attached to the back button immediately, not at updateViews.
     */
    public void setClickListener(View.OnClickListener listener) {
        backButtonImage.setOnClickListener(listener);
    }

    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;
    }

    public void setDriverPhoto(Drawable driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public void setShouldShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleGravity(int titleGravity) {
        this.titleGravity = titleGravity;
    }

    public void setTopBarHeightType(DisplaySize topBarHeightType) {
        this.topBarHeightType = topBarHeightType;
    }

    public interface ActionListener {
        void onAction();
    }
}
