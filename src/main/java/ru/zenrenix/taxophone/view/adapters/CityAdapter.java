/*
 * Lists cities in a RecyclerView and marks the one that counts as selected. setCities replaces the
 * list and notifies the adapter. Each bind writes the city name, then compares the city with the
 * selected city in the group from VtmSelector. A match gets the accent color and an active
 * checkbox icon; any other city gets the primary text color and an inactive icon. The title view,
 * not the whole row, is handed to bindItemView.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tellato.VtmSelector;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CityAdapter extends BaseRecyclerAdapter {

    /**
     * Starts as an empty list, so getItemCount returns zero before setCities is first called.
     */
    private List<CityInfo> cities = new ArrayList<>();

    /**
     * Возвращает количество городов
     */
    @Override
    public int getItemCount() {
        return cities.size();
    }

    public void bindItem(CityViewHolder holder, int position) {
        holder.bind(cities.get(position), position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CityViewHolder) holder, position);
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(view);
    }

    public void setCities(List<CityInfo> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    // ---------------------
    // внутренние классы
    // ---------------------

    class CityViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        private final ImageView iconView;

        CityViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.item_city_title);
            iconView = itemView.findViewById(R.id.item_city_icon);
        }

        /**
         * Возвращает true если город выбран или города совпадают по имени, иначе false
         * @param city  Первый сравниваемый город
         * @param cityLatest  Второй сравниваемый город
         * @return                true если город выбран или города совпадают по имени, иначе false
         */
        private boolean isSameCity(CityInfo city, CityInfo cityLatest) {
            // A null on either side means no match, even for a selected city. Otherwise the city's
            // own selected flag wins before any names are compared. Names are compared ignoring
            // case, so "Moscow" and "MOSCOW" match.
            if (city == null || cityLatest == null) {
                return false;
            }

            if (city.isSelected()) {
                return true;
            }

            return cityLatest.getName().equalsIgnoreCase(city.getName());
        }

        void bind(CityInfo city, int position) {
            titleView.setText(city.getName());

            // The selected city is read on every bind rather than cached, so rebinding after a
            // selection change picks up the new city.
            CityInfo selectedCity = VtmSelector.getInstance().getSelectedCityInGroup();
            Context context = TaxophoneApplication.instance();

            // Both branches set both the color and the icon, because recycled holders would
            // otherwise keep the look of a previously bound city.
            if (isSameCity(city, selectedCity)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_checkbox_active));
            }
            else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                iconView.setImageResource(R.drawable.icon_chek_inactive);
            }

            bindItemView(titleView, position);
        }

    }

}
