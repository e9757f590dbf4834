package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

/**
 * Link view with a title and an optional subtitle that leads to another view.
 *
 * @see LinkToOtherOptionView LinkToOtherOptionView
 */
public class LinkToOtherViewView
        extends BaseView
{

    private TextView linkView;
    private TextView subtitleView;

    private int textResId;

    /**
     * Defines the horizontal padding of the link.
     */
    public enum DisplayMode
    {
        REQUIREMENT,

        ORDER_FINISH
    }

    private DisplayMode displayMode;

    public LinkToOtherViewView(Context context)
    {
        super(context);

        initView();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_view_view, this, true);

        linkView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
    }

    private void updateSubtitleVisibility()
    {
        CharSequence subTitle = subtitleView.getText();
        // The subtitle is hidden when empty; checked only on refresh, so setSubtitle alone does
        // not change visibility.
        boolean visible = subTitle != null && !subTitle.toString().isEmpty();
        subtitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes the link text bold.
     */
    public void setTextBold()
    {
        linkView.setTypeface(null, Typeface.BOLD);
    }

    private void applyLinkText()
    {
        // A resource id of 0 means no text was set; the current link text is kept.
        if (textResId == 0) {
            return;
        }

        String sourceString = getResources().getString(textResId);
        String tempString;

        // the ellipsis is removed from the link text
        if (sourceString.contains("\u2026")) {
            // Every ellipsis character is removed, not only a trailing one.
            tempString = sourceString.replace("\u2026", "");
        } else {
            tempString = sourceString;
        }

        linkView.setText(tempString);
    }

    private void applyLayoutPadding()
    {
        View link = findViewById(R.id.link_root);

        // Any mode other than REQUIREMENT gets the order finish padding.
        if (displayMode == DisplayMode.REQUIREMENT) {
            setLayoutToRequirement(link);
        } else {
            setLayoutToOrderFinish(link);
        }

        link.requestLayout();
    }

    private void setLayoutToOrderFinish(View link)
    {
        int padding = (int) getResources().getDimension(R.dimen.medium_margin);
        link.setPadding(padding, 0, padding, 0);
    }

    /**
     * Refreshes the link text, the padding for the display mode and the subtitle visibility.
     */
    @Override
    public void refresh()
    {
        applyLinkText();

        // Without a display mode the padding from the layout is left untouched.
        if (displayMode != null) {
            applyLayoutPadding();
        }

        updateSubtitleVisibility();
    }

    /**
     * Returns the clickable view of the element - R.id.clickable.
     */
    public View getClickable()
    {
        return findViewById(R.id.clickable);
    }

    /**
     * Tints the arrow with the given color.
     *
     * @param resource
     *              - arrow color
     */
    public void setArrowColor(int resource)
    {
        ImageView arrowView = findViewById(R.id.link_icon);

        // The arrow is looked up by R.id.link_icon on each call, not cached.
        arrowView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, resource));
    }

    private void setLayoutToRequirement(View link)
    {
        int padding = (int) getResources().getDimension(R.dimen.small_margin);
        link.setPadding(padding, 0, padding, 0);
    }

    public void setDisplayMode(DisplayMode displayMode)
    {
        this.displayMode = displayMode;
    }

    public void setSubtitle(String text)
    {
        subtitleView.setText(text);
    }

    public void setSubtitleResource(int id)
    {
        subtitleView.setText(id);
    }

    public void setTextColor(int colorId)
    {
        linkView.setTextColor(ContextCompat.getColor(getContext(), colorId));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    /**
     * Sets the string resource of the link text.
     *
     * @param resource
     *          - text's string resource Id
     */
    public void setTextResource(int resource)
    {
        // Takes effect only on the next refresh.
        textResId = resource;
    }

}
