/*
 * Lists requirements by name. A boolean requirement shows a filled radio icon with the regular
 * sans-serif face when true and an empty icon with the light face when false, and its row goes to
 * the base adapter's bindItemView. Any other value type shows only the name. The context is taken
 * from the application instance in the constructor.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class RequirementsAdapter extends BaseRecyclerAdapter {

    /**
     * Starts empty. setRequirements replaces the reference and may set null, for which
     * getItemCount reports zero items.
     */
    private List<Requirement> requirements = new ArrayList<>();

    protected Context context;

    public RequirementsAdapter() {
        context = TaxophoneApplication.instance();
    }

    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    public void bindRequirement(RequirementViewHolder holder, int position) {
        // position must lie within the current list; a null entry leaves the holder as it was last
        // bound.
        final Requirement requirement = requirements.get(position);
        holder.bind(requirement, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRequirement((RequirementViewHolder) holder, position);
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_requirements, parent, false);

        return new RequirementViewHolder(view);
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup container;
        private final TextView titleView;
        private final ImageView iconView;

        RequirementViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        private Typeface getTypeface(final boolean active) {

            final String regular = "sans-serif";
            final String light = "sans-serif-light";

            // Uses "sans-serif" for active rows and "sans-serif-light" for inactive ones, both in
            // normal style.
            return Typeface.create(active ? regular : light, Typeface.NORMAL);
        }

        void bind(final Requirement requirement, final int position) {
            if (requirement != null) {
                final Requirement.Value value = requirement.getValue();
                // Non-boolean or null values show only the name, with no icon and the light font, and
                // take no click.
                if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                    titleView.setText(requirement.getName());

                    // Both the icon and the face are set on every bind, so a recycled holder does
                    // not keep the previous row's look.
                    final boolean isActive = value.getBooleanValue();
                    if (isActive) {
                        iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
                        titleView.setTypeface(getTypeface(true));
                    } else {
                        iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                        titleView.setTypeface(getTypeface(false));
                    }

                    RequirementsAdapter.this.bindItemView(container, position);
                } else {
                    titleView.setText(requirement.getName());
                    iconView.setImageDrawable(null);
                    titleView.setTypeface(getTypeface(false));
                    container.setOnClickListener(null);
                }
            }
        }
    }
}
