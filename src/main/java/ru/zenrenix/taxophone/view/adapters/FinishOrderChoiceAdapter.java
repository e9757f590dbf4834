/*
 * Shows a list of ChoiceItem entries, each an icon and a title, tinted with the accent colour when
 * selected and a neutral colour otherwise. The constructor injects the Context through the
 * application component, and setItems must run after that because it recomputes the right margin
 * from the item count and screen width. In fill-width mode, every item except the last gets that
 * margin when bound; otherwise the margins are cleared.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import app.format.ScreenUtils;

import java.util.List;

import javax.inject.Inject;

import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class FinishOrderChoiceAdapter extends BaseRecyclerAdapter {

    /**
     * This raw list must hold only ChoiceItem elements, since bindItem casts each one.
     */
    private List items;

    /**
     * Read at bind time, so a change affects only items bound afterwards.
     */
    private boolean fillWidth;

    /**
     * Measured in pixels. It stays 0 until a four- or eight-item list is set and keeps its last
     * value for other sizes.
     */
    private int itemRightMargin;

    @Inject
    Context context;

    public FinishOrderChoiceAdapter() {
        injectDependencies();
    }

    /**
     * The dimensions come back in pixels. Four items split the width left after both screen
     * margins across three gaps: a 1080 screen, a small margin of 16 and an item width of 200 give
     * (1048 - 800) / 3 = 82 with integer division. Eight items use the normal margin. A negative
     * result is never applied, because applyRightMargin needs a positive value.
     */
    private void computeItemMargin() {
        final int horizontalMargin = (int) context.getResources().getDimension(R.dimen.small_margin);
        final int totalWidth = ScreenUtils.getScreenWidth() - horizontalMargin * 2;
        final int defaultWidth = (int) context.getResources().getDimension(R.dimen.answer_item_width);
        final int defaultMargin = (int) context.getResources().getDimension(R.dimen.normal_margin);

        if (items != null && items.size() == 4)
            itemRightMargin = (totalWidth - defaultWidth * 4) / 3;
        else if (items != null && items.size() == 8)
            itemRightMargin = defaultMargin;
    }

    private void injectDependencies() {
        TaxophoneApplication.instance().getAppComponent().injectViewOrderChoiceAdapter(this);
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;

        if (items != null)
            itemCount = items.size();

        return itemCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChoiceViewHolder) holder, position);
    }

    public List getItems() {
        return items;
    }

    public void bindItem(ChoiceViewHolder holder, int position) {
        if (items != null) {
            final ChoiceItem item = (ChoiceItem) items.get(position);
            holder.bind(item, position);
        }
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_choice, parent, false);

        return new ChoiceViewHolder(view);
    }

    public void setItems(List items) {
        this.items = items;
        computeItemMargin();
    }

    public void setFillWidth(boolean fillWidth) {
        this.fillWidth = fillWidth;
    }

    @Keep
    public static class ChoiceItem {
        /**
         * Marks the title as coming from titleStr rather than a string resource.
         */
        public static final int NO_RES = -1;

        private final int icon;
        private final int title;
        private final String titleStr;
        private boolean selected;

        public ChoiceItem(final int icon, final int title) {
            this.icon = icon;
            this.title = title;
            this.titleStr = null;
        }

        public ChoiceItem(final int icon, final String title) {
            this.icon = icon;
            this.title = NO_RES;
            this.titleStr = title;
        }

        public int getTitle() {
            return title;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout rootView;
        private final ImageView iconView;
        private final TextView titleView;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root);
            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.choice);
        }

        private int colorFor(final ChoiceItem task) {
            return task.selected
                    ? R.color.accent
                    : R.color.finish_order_choice_icon_color;
        }

        private void clearRightMargin(final View view) {
            if (view != null) {
                // The cast requires the item's parent to supply margin layout params.
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.rightMargin = 0;
                view.setLayoutParams(params);
            }
        }

        private void applyRightMargin(final View view) {
            if (view != null && itemRightMargin > 0) {
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.rightMargin = itemRightMargin;
                view.setLayoutParams(params);
            }
        }

        void bind(final ChoiceItem item, final int position) {
            if (item.title != ChoiceItem.NO_RES)
                titleView.setText(item.title);
            else if (item.titleStr != null) {
                // "\\n" is the two characters backslash and n, not a newline, so that escape text
                // is split onto lines with the system separator. A resource title takes precedence
                // over titleStr.
                if (item.titleStr.contains("\\n")) {
                    final String newLine = System.getProperty("line.separator");
                    if (newLine != null)
                        titleView.setText(item.titleStr.replace("\\n", newLine));
                } else
                    titleView.setText(item.titleStr);
            }

            // The same colour resource tints both the title and the icon.
            final int iconColorRes = colorFor(item);
            titleView.setTextColor(ContextCompat.getColor(context, iconColorRes));

            final Drawable drawable = BitmapUtils.getTintedDrawable(item.icon, iconColorRes);
            iconView.setImageDrawable(drawable);

            FinishOrderChoiceAdapter.this.bindItemView(rootView, position);

            // The else pairs with the inner if. With four items in fill-width mode, positions 0 to
            // 2 get the margin and 3 is cleared; with fillWidth off, every item is cleared.
            if (items != null)
                if (position < items.size() - 1 && fillWidth)
                    applyRightMargin(rootView);
                else
                    clearRightMargin(rootView);
        }
    }
}
