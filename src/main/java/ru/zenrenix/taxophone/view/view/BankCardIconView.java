/*
 * Small view that inflates a card-icon layout with a star overlay and lets callers set the card
 * drawable. The views are bound in the constructor, and setupViews does nothing.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

public class BankCardIconView extends BaseView {

    private ImageView cardIcon;
    private ImageView starIcon;

    public BankCardIconView(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void setupViews() {}

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bank_card_icon, this, true);
        cardIcon = findViewById(R.id.card_icon);
        starIcon = findViewById(R.id.star_icon);
    }

    public void resetIconBottomMargin() {
        MarginLayoutParams layoutParams = (MarginLayoutParams) cardIcon.getLayoutParams();
        if (layoutParams != null) {
            // Margins are raw pixels, so this is one pixel at any density. Null params, before the
            // view has a parent, skip the change.
            layoutParams.bottomMargin = 1;
            cardIcon.setLayoutParams(layoutParams);
            cardIcon.requestLayout();
        }
    }

    public void setIcon(int drawableId) {
        cardIcon.setImageResource(drawableId);
        // Every call also resets the star overlay to the same fixed drawable.
        starIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_card_star));
    }
}
