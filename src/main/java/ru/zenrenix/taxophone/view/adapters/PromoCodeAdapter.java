/*
 * Lists promo codes as cards in a RecyclerView and fades each new row in as it first appears. Rows
 * read the current selection from PromotionFacade: the code title, or the referral code when no
 * title is set. The card whose code matches it, ignoring case, gets the selected background. Each
 * card also shows a discount value, an expiry line or a placeholder, and a remaining-uses counter,
 * each hidden or cleared when its data is missing.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import app.promotion.PromotionFacade;

public class PromoCodeAdapter extends BaseRecyclerAdapter {

    /**
     * Highest position already faded in; -1 means none yet, so position 0 animates on the first
     * bind.
     */
    private int lastAnimatedPosition = -1;
    List<PromoCode> promoCodes = null;

    private void animateAppearance(View itemView, int position) {
        // Only rows beyond the furthest one seen are animated, so scrolling back does not replay
        // the fade: after rows 0 to 4 appear this holds 4, and rebinding row 2 leaves its alpha
        // alone.
        if (position > lastAnimatedPosition) {
            itemView.setAlpha(0);
            itemView.animate()
                    .alpha(1)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(350)
                    .start();
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return promoCodes != null ? promoCodes.size() : 0;
    }

    public void bindItem(PromoCodeViewHolder holder, int position) {
        // Guards against a null or empty list; once a list is set, RecyclerView only asks for
        // positions below getItemCount.
        if (promoCodes != null && !promoCodes.isEmpty()) {
            holder.bind(promoCodes.get(position), position);
            animateAppearance(holder.itemView, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PromoCodeViewHolder) holder, position);
    }

    @Override
    public PromoCodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_promocode, parent, false);
        return new PromoCodeViewHolder(view);
    }

    public void setPromoCodes(List<PromoCode> promoCodes) {
        this.promoCodes = promoCodes;
    }

    public class PromoCodeViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup rootView;
        private final View promoCodeBackground;
        private final TextView promoCodeText;
        private final TextView promoCodePlaceholder;
        private final ImageView promoCodeIcon;
        private final TextView promoValue;
        private final TextView promoValueLabel;
        private final TextView promoUntil;
        private final TextView promoCounter;

        public PromoCodeViewHolder(@NonNull View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);
            promoCodeBackground = itemView.findViewById(R.id.promo_code_background);
            promoCodeText = itemView.findViewById(R.id.promo_code);
            promoCodePlaceholder = itemView.findViewById(R.id.promo_code_placeholder);
            promoCodeIcon = itemView.findViewById(R.id.promo_code_icon);
            promoValue = itemView.findViewById(R.id.promo_value);
            promoValueLabel = itemView.findViewById(R.id.promo_value_label);
            promoUntil = itemView.findViewById(R.id.promo_until);
            promoCounter = itemView.findViewById(R.id.promo_counter);
        }

        void bind(PromoCode promoCode, int position) {
            if (promoCode != null) {
                // The referral code counts as selected when no other code is chosen
                String selectedCode = PromotionFacade.getInstance().getCodeTitle();
                if (selectedCode == null || selectedCode.isEmpty()) {
                    selectedCode = PromotionFacade.getInstance().getReferralCode();
                }

                bindItemView(rootView, position);

                // The referral icon, tinted with the accent colour, is set on every card whatever
                // its kind.
                promoCodeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code, R.color.accent));

                boolean isValueEmpty = promoCode.getValue() == null || promoCode.getValue().isEmpty();

                // A missing, empty or "0" value falls back by kind: a referral code shows the
                // bonus rate cast to int, which truncates, so 7.9 is shown as "7"; any other kind
                // hides the value and its label.
                if (isValueEmpty || promoCode.getValue().equals("0")) {
                    if (promoCode.getKind().equals("referral")) {
                        double bonusRate = PromotionFacade.getInstance().getBonusRate();
                        promoValue.setText(String.valueOf((int) bonusRate));
                        promoValue.setVisibility(View.VISIBLE);
                        promoValueLabel.setVisibility(View.VISIBLE);
                    } else {
                        promoValue.setText(null);
                        // INVISIBLE rather than GONE keeps the hidden views' space, so the card
                        // layout does not shift between rows.
                        promoValue.setVisibility(View.INVISIBLE);
                        promoValueLabel.setVisibility(View.INVISIBLE);
                    }
                } else {
                    promoValue.setText(promoCode.getValue());
                    promoValue.setVisibility(View.VISIBLE);
                    promoValueLabel.setVisibility(View.VISIBLE);
                }

                // With an expiry text, the code goes in promoCodeText beside the date and the
                // placeholder is removed; without one, the code goes in the placeholder and the
                // other two views are emptied but left visible.
                if (!TextUtils.isEmpty(promoCode.getUntilString())) {
                    promoCodeText.setText(promoCode.getCode());
                    promoUntil.setText(promoCode.getUntilString());
                    promoCodeText.setVisibility(View.VISIBLE);
                    promoUntil.setVisibility(View.VISIBLE);
                    promoCodePlaceholder.setText(null);
                    promoCodePlaceholder.setVisibility(View.GONE);
                } else {
                    promoCodePlaceholder.setText(promoCode.getCode());
                    promoCodePlaceholder.setVisibility(View.VISIBLE);
                    promoCodeText.setText(null);
                    promoUntil.setText(null);
                    promoCodeText.setVisibility(View.VISIBLE);
                    promoUntil.setVisibility(View.VISIBLE);
                }

                // The counter shows only while uses are left; a zero or negative count hides it.
                if (promoCode.getLeft() > 0) {
                    promoCounter.setText(promoCode.getLeftString());
                    promoCounter.setVisibility(View.VISIBLE);
                } else {
                    promoCounter.setText(null);
                    promoCounter.setVisibility(View.INVISIBLE);
                }

                promoValueLabel.setText(R.string.promocode_value_lable);

                // Case-insensitive match, so a selected "ABC" highlights a card whose code is
                // "abc".
                if (selectedCode.equalsIgnoreCase(promoCode.getCode())) {
                    promoCodeBackground.setBackgroundResource(R.drawable.code_rounded_corners_background);
                } else {
                    promoCodeBackground.setBackgroundResource(R.drawable.code_rounded_corners_background_unselected);
                }
            }
        }
    }
}
