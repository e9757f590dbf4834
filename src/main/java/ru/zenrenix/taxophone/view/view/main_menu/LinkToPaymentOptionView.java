/*
 * Builds a tappable row for a menu: it inflates a layout and exposes setters for a title, a
 * subtitle, an optional value with its own loading spinner, two icons and one click callback. The
 * child views are looked up once when the view is built, and each setter writes straight to one of
 * them. The value text hides itself when it is set from empty text, while the resource-id overload
 * always shows it.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

import base.BaseView;

public class LinkToPaymentOptionView extends BaseView {
	private ClickListener clickListener;

	private TextView valueView;
	private ProgressBar valueProgress;
	private TextView subtitleView;
	private TextView linkView;
	private View clickableArea;
	private ImageView linkViewIcon;
	private ImageView linkIcon;

	public interface ClickListener {
		void onClick();
	}

	public void setSubtitle(int resId) {
		this.subtitleView.setText(resId);
	}

	public void setTitle(int resId) {
		this.linkView.setText(resId);
	}

	/**
	 * The resource overload always makes the value visible, even if it was hidden by an earlier
	 * empty String value.
	 */
	public void setValue(int resId) {
		this.valueView.setText(resId);
		this.valueView.setVisibility(VISIBLE);
	}

	public void setSubtitle(String text) {
		this.subtitleView.setText(text);
	}

	public void setTitle(String text) {
		this.linkView.setText(text);
	}

	/**
	 * Null or "" hides the value as GONE, so it takes no space in the row; any other text is set
	 * and shown.
	 */
	public void setValue(String text) {
		if (!TextUtils.isEmpty(text)) {
			this.valueView.setText(text);
			this.valueView.setVisibility(VISIBLE);
		} else {
			this.valueView.setVisibility(GONE);
		}
	}

	public LinkToPaymentOptionView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		// Inflating with attachToRoot true makes the layout's children children of this view,
		// which is why the findViewById calls below can find them.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_payment_option_view, this, true);
		this.linkView = findViewById(R.id.link_view);
		this.subtitleView = findViewById(R.id.sub_title);
		this.valueView = findViewById(R.id.link_value);
		this.valueProgress = findViewById(R.id.link_value_load_progress);
		this.clickableArea = findViewById(R.id.clickable);
		this.linkViewIcon = findViewById(R.id.link_view_icon);
		this.linkIcon = findViewById(R.id.link_icon);
	}

	private static void notifyClick(ClickListener clickListener, View v) {
		if (clickListener != null) {
			clickListener.onClick();
		}
	}

	@Override
	public void refresh() {

	}

	/**
	 * The lambda captures the listener passed here, so each call replaces the handler on
	 * clickableArea; with null the handler stays installed but a tap does nothing.
	 */
	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
		this.clickableArea.setOnClickListener(v -> notifyClick(clickListener, v));
	}

	public void setIcon(Drawable drawable) {
		this.linkViewIcon.setImageDrawable(drawable);
	}

	/**
	 * res is a dimension resource id; getDimension gives pixels as a float, which is cut to an int
	 * and used on all four sides, e.g. 8.75 px becomes 8 px of padding.
	 */
	public void setIconPadding(int res) {
		int px = (int) getResources().getDimension(res);
		this.linkViewIcon.setPadding(px, px, px, px);
	}

	public void setLinkIcon(Drawable drawable) {
		this.linkIcon.setImageDrawable(drawable);
	}

	/**
	 * Bold uses sans-serif bold with one colour, and otherwise sans-serif-light normal with
	 * another; each call sets both the typeface and the colour.
	 */
	public void setSubtitleTypeFaceBold(boolean isBold) {
		if (isBold) {
			this.subtitleView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
			this.subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
		} else {
			this.subtitleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			this.subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
		}
	}

	public void setValueLoading(boolean state) {
		// Only the spinner changes here; the value text keeps whatever visibility setValue gave
		// it.
		this.valueProgress.setVisibility(state ? VISIBLE : GONE);
	}
}
