/*
 * Holds the preliminary cost response read by Gson: per-crew-group costs, trip duration, a prize
 * flag and a route. getCostForCrewGroup picks the cost whose crew group id matches the crew type.
 * For a FakeCrewType with no match it takes the first cost, and otherwise it returns a fresh Cost
 * with zero numbers and tariff kind NORMAL. equals looks only at the cost lists, so responses that
 * differ only in duration, route or prize compare equal. The list and array getters return empty
 * containers instead of null.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.tracking.CrewTypesCache;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

@Keep
public class OrderPreliminaryInfo {
    @SerializedName(
            value = "costs"
    )
    @Nullable
    private List<Cost> costItem;

    @SerializedName(
            value = "duration_minutes"
    )
    private int durationMinutes;

    @SerializedName(
            value = "is_prize"
    )
    private boolean isPrize;

    @SerializedName("route")
    private MapGeoPosition[] route;

    /**
     * Maps the JSON strings "normal", "increased" and "reduced" to these constants.
     */
    @Keep
    public enum TariffKind {
        @SerializedName("normal")
        NORMAL,
        @SerializedName(
                value = "increased"
        )
        INCREASED,
        @SerializedName("reduced")
        REDUCED
    }

    /**
     * Compares element by element in order, so [a, b] and [b, a] differ. If either list is null
     * the result is false, so two separate responses without costs never compare equal.
     */
    private boolean compareTariffsList(List<Cost> firstTariffs, List<Cost> secondTariffs) {
        if (firstTariffs == null || secondTariffs == null) {
            return false;
        }

        if (firstTariffs.size() != secondTariffs.size()) {
            return false;
        }

        int size = firstTariffs.size();
        for (int i = 0; i < size; i++) {
            Cost firstTariff = firstTariffs.get(i);
            Cost secondTariff = secondTariffs.get(i);

            // Cost.equals checks crew group, amount and tariff kind only; it ignores the comment
            // and estimated time.
            if (!firstTariff.equals(secondTariff)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        OrderPreliminaryInfo orderPreliminaryInfo = (OrderPreliminaryInfo) o;
        return compareTariffsList(costItem, orderPreliminaryInfo.costItem);
    }

    /**
     * With costs for crew groups 3 and 5, a crew type with id 5 gets the group 5 entry. A
     * FakeCrewType with id 9 matches nothing and gets the group 3 entry, because that entry is
     * first. A null crew type gets an empty Cost.
     */
    public Cost getCostForCrewGroup(CrewType selectedCrewType) {

        if (selectedCrewType == null) {
            return new Cost();
        }

        if(costItem != null) {
            for(Cost item : costItem) {
                if (item != null && item.crewGroupId == selectedCrewType.getCrewTypeId()) {
                    return item;
                }
            }

            // The first entry is used only when no id matched and the crew type is a FakeCrewType.
            if (selectedCrewType instanceof FakeCrewType && !costItem.isEmpty()) {
                Cost preliminaryInfoItem = costItem.get(0);
                if (preliminaryInfoItem != null) {
                    return preliminaryInfoItem;
                }
            }
        }

        // This fresh Cost has cost 0, crew group 0, NORMAL tariff kind and null strings.
        return new Cost();
    }

    /**
     * The result depends on the crew type selected in the shared cache at the moment of the call.
     */
    public Cost getCostForSelectedCrewGroup() {
        return getCostForCrewGroup(CrewTypesCache.getInstance().getSelectedCrewType());
    }

    /**
     * When the list is present, the stored list itself is returned, so changes made by the caller
     * reach this object. A fresh empty list is never stored here.
     */
    public List<Cost> getCostItem() {
        if (costItem != null) {
            return costItem;
        }

        return new ArrayList<>();
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    /**
     * As with the cost list, a missing route becomes an empty array rather than null.
     */
    public MapGeoPosition[] getRoute() {
        return (route == null) ? new MapGeoPosition[0] : route;
    }

    public boolean isPrize() {
        return isPrize;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public void setRoute(MapGeoPosition[] route) {
        this.route = route;
    }

    /**
     * One priced option from the response, tied to a crew group.
     */
    @Keep
    public static class Cost {
        @SerializedName(
                value = "cost"
        )
        private double cost;

        @SerializedName(
                value = "crew_group_id"
        )
        private int crewGroupId;

        @SerializedName(
                value = "estimated_source_time"
        )
        private String estimatedSourceTime;

        @SerializedName(
                value = "tariff_comment"
        )
        private String tariffComment;

        @SerializedName(
                value = "tariff_kind"
        )
        private TariffKind tariffKind;

        /**
         * Gson uses this no-argument constructor, so NORMAL remains when the JSON has no
         * tariff_kind. A value matching none of the three names can still leave the field null,
         * which is why the getter is nullable.
         */
        Cost() {
            tariffKind = TariffKind.NORMAL;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            Cost cost = (Cost) o;
            // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike
            // ==.
            return crewGroupId == cost.crewGroupId && Double.compare(cost.cost, this.cost) == 0 && tariffKind == cost.tariffKind;
        }

        public double getCost() {
            return cost;
        }

        public int getCrewGroupId() {
            return crewGroupId;
        }

        @Nullable
        public String getEstimatedSourceTime() {
            return estimatedSourceTime;
        }

        @Nullable
        public String getTariffComment() {
            return tariffComment;
        }

        @Nullable
        public TariffKind getTariffKind() {
            return tariffKind;
        }
    }
}
