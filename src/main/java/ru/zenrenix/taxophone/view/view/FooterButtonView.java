package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The wide button at the foot of a screen: a label with an optional second line or word (a price
 * and what it buys), a struck-out price before a discount, and a progress wheel while busy.
 */
public class FooterButtonView extends LinearLayout {

    /** How the label's two parts stand: one line, side by side, or one over the other. */
    public enum LineType {
        SINGLE,
        DOUBLE_WORD,
        DOUBLE_LINE,
        SHORT_DOUBLE_LINE,
        LONG_DOUBLE_LINE
    }

    private static final int ERROR_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);

    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView oldPriceView;
    private final ProgressBar progressBar;
    private final int normalColor;
    private CharSequence text;
    private boolean inProgress;
    private boolean twoParts;

    public FooterButtonView(Context context) {
        this(context, null);
    }

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        titleView = new TextView(context);
        subtitleView = new TextView(context);
        oldPriceView = new TextView(context);
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        progressBar = new ProgressBar(context);
        addView(oldPriceView);
        addView(titleView);
        addView(subtitleView);
        addView(progressBar);
        normalColor = titleView.getCurrentTextColor();
        oldPriceView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        setLabel(null, (CharSequence) null, LineType.SINGLE);
    }

    public void setText(CharSequence text) {
        setLabel(text, (CharSequence) null, LineType.SINGLE);
    }

    public void setText(int textRes) {
        setText(getContext().getText(textRes));
    }

    public CharSequence getText() {
        return text;
    }

    public void setLabel(CharSequence title, int subtitleRes, LineType lineType) {
        setLabel(title, getContext().getText(subtitleRes), lineType);
    }

    /**
     * Sets the label; with no title the subtitle stands alone on one line.
     */
    public void setLabel(CharSequence title, CharSequence subtitle, LineType lineType) {
        if (TextUtils.isEmpty(title)) {
            title = subtitle;
            subtitle = null;
        }
        text = title;
        titleView.setText(title);
        subtitleView.setText(subtitle);
        twoParts = !TextUtils.isEmpty(subtitle) && lineType != LineType.SINGLE;
        setOrientation(lineType == LineType.DOUBLE_WORD || !twoParts ? HORIZONTAL : VERTICAL);
        updateViews();
    }

    /** The price before the discount, struck out; null hides it. */
    public void setWithoutDiscountPrice(String price) {
        oldPriceView.setText(price);
        updateViews();
    }

    public void setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    /** While in progress the label gives way to a progress wheel and clicks are ignored. */
    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        updateViews();
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setErrorState(boolean error) {
        titleView.setTextColor(error ? ERROR_COLOR : normalColor);
        subtitleView.setTextColor(error ? ERROR_COLOR : normalColor);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public boolean performClick() {
        return !inProgress && isEnabled() && super.performClick();
    }

    private void updateViews() {
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
        titleView.setVisibility(inProgress ? GONE : VISIBLE);
        subtitleView.setVisibility(twoParts && !inProgress ? VISIBLE : GONE);
        oldPriceView.setVisibility(TextUtils.isEmpty(oldPriceView.getText()) || inProgress ? GONE : VISIBLE);
    }
}
