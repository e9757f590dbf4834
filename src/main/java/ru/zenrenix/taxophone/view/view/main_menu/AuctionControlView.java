/*
 * Shows the trip price in an auction panel. It inflates its layout once, sets the hammer icon,
 * title and background, and on each updateContent refills the price texts from OrderProvider and
 * PaymentController. When no auction is available and no auction cost is set, it shows a tariff
 * message in small text. Otherwise it shows the final price in large text and, when that differs
 * from the base cost, the base cost struck through beside it. getClickableView gives the parent
 * the area to attach clicks to.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

public class AuctionControlView extends BaseView {
    private ImageView hammerIcon;
    private TextView titleView;
    private TextView subtitleView;
    private TextView fullPriceView;
    private View clickableView;

    public AuctionControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_auction_control_view, this, true);

        hammerIcon = findViewById(R.id.auction_hammer);
        titleView = findViewById(R.id.auction_title);
        fullPriceView = findViewById(R.id.auction_full_price);
        // The strike-through flag is set once here and kept for every later price text.
        fullPriceView.setPaintFlags(fullPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        subtitleView = findViewById(R.id.auction_subtitle);
        clickableView = findViewById(R.id.auction_clickable);

        setupStaticTexts();
        setupBackground();
    }

    private void setupStaticTexts() {
        hammerIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_hammer));
        titleView.setText(R.string.auction_title);
    }

    private void setupBackground() {
        ImageView back = findViewById(R.id.auction_back);
        back.setImageDrawable(BitmapUtils.getDrawable(R.drawable.auction_back));
    }

    private void updatePriceTexts() {
        PaymentController pc = PaymentController.getInstance();
        double crewCost = OrderProvider.getInstance().getCostForCrewType();
        // The gateway code is used below as the format string, with the price as its argument.
        String currency = pc.getGatewayCode();
        boolean isAuction = OrderProvider.getInstance().isAuctionAvailable();
        double orderSum = 0;
        // orderSum stays 0 unless the order is an auction order.
        if (pc.isAuctionOrder())
            orderSum = pc.getAuctionCost();
        if (!isAuction && orderSum == 0) {
            subtitleView.setText(R.string.auction_control_by_tariff_msg);
            fullPriceView.setText(null);
            fullPriceView.setVisibility(GONE);
            // The dimension is in pixels, cut to an int and applied with COMPLEX_UNIT_PX.
            int textSize = (int) (getResources().getDimension(R.dimen.str_size_small));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            if (pc.isAuctionOrder())
                crewCost = Math.max(0, orderSum);
            double finalPrice = pc.getFinalPrice(crewCost);
            int textSize = (int) (getResources().getDimension(R.dimen.str_size_large));
            // An exact match shows one price; a crew cost of 300 with a final price of 270 shows
            // 270 and 300 struck through.
            if (finalPrice == crewCost) {
                subtitleView.setText(String.format(currency, crewCost));
                fullPriceView.setText(null);
                fullPriceView.setVisibility(GONE);
            } else {
                subtitleView.setText(String.format(currency, finalPrice));
                fullPriceView.setText(String.format(currency, crewCost));
                fullPriceView.setVisibility(VISIBLE);
            }
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        }
    }

    @Override
    public void updateContent() {
        updatePriceTexts();
    }

    public View getClickableView() {
        return clickableView;
    }
}
