package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

/**
 * Link view with a title, an optional subtitle, an icon and an arrow.
 *
 * @see LinkToOtherViewView
 */
public class LinkToOtherOptionView
        extends BaseView
{

    private TextView linkView;
    private TextView subtitleView;
    private ImageView arrowView;
    private View clickableView;
    private ImageView iconView;

    /**
     * Sets the title from a string resource.
     * @param id
     *          - Resource Id
     */
    public void setTitle(int id)
    {
        linkView.setText(id);
    }

    public void setTitle(String title)
    {
        linkView.setText(title);
    }

    public LinkToOtherOptionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_option_view_view, this, true);

        findViews();
        setArrowIcon();
    }

    private void findViews()
    {
        linkView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        iconView = findViewById(R.id.link_icon);
        clickableView = findViewById(R.id.clickable);
    }

    @Override
    public void refresh()
    {

    }

    /**
     * Returns the clickable area of the view.
     */
    public View getClickable()
    {
        return clickableView;
    }

    private void setArrowIcon()
    {
        arrowView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more));
    }

    /**
     * Enables or disables the link; a disabled link is dimmed and hides its arrow.
     *
     * @param isAvailable
     *              - available state
     */
    public void setClickableState(boolean isAvailable)
    {
        clickableView.setEnabled(isAvailable);
        clickableView.setClickable(isAvailable);

        if (isAvailable) {
            // Alpha is set on the whole view, dimming the title, subtitle and icon together.
            setAlpha(1.0f);
            arrowView.setVisibility(View.VISIBLE);
        } else {
            setAlpha(0.45f);
            arrowView.setVisibility(View.INVISIBLE);
        }
    }

    public void setIcon(Drawable drawable)
    {
        iconView.setImageDrawable(drawable);
    }

    public void setSubtitle(String text)
    {
        // Empty or null text hides the subtitle so it takes no space.
        subtitleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        subtitleView.setText(text);
    }

}
