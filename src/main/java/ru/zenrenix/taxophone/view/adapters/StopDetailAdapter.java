/*
 * Shows a weekly stop schedule as rows of day name and time text. StopTimeViewModel builds each
 * row: createForDay maps day numbers 1 to 7 to localized day names from Monday to Sunday, while
 * createCustom takes any label, and both trim their inputs. setStopTimes stores the list without
 * notifying the adapter. Each bind writes the day into the title view and the time into the
 * content view.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class StopDetailAdapter extends BaseRecyclerAdapter {

    /**
     * Stays null until setStopTimes is called; getItemCount and bindItem both treat null as an
     * empty list.
     */
    private List<StopTimeViewModel> stopTimes = null;

    /**
     * Возвращает количество элементов в адаптере
     * @return  Возвращает количество элементов в адаптере
     */
    @Override
    public int getItemCount() {
        return (stopTimes != null) ? stopTimes.size() : 0;
    }

    public void bindItem(StopDetailViewHolder holder, int position) {
        if (stopTimes != null) {
            holder.bind(stopTimes.get(position));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((StopDetailViewHolder) holder, position);
    }

    @Override
    public StopDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_detail, parent, false);
        return new StopDetailViewHolder(view);
    }

    public void setStopTimes(List<StopTimeViewModel> stopTimes) {
        // No notifyDataSetChanged happens here, so the caller must refresh the RecyclerView after
        // setting a new list.
        this.stopTimes = stopTimes;
    }

    // ---------------------
    // внутренние классы
    // ---------------------

    /**
     * Holder для отображения времени в конкретный день недели.
     */
    static class StopDetailViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView contentView;

        public StopDetailViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.stop_detail_title);
            contentView = itemView.findViewById(R.id.stop_detail_content);
        }

        void bind(StopTimeViewModel data) {
            // A list may hold null entries, for example a createForDay result for a number outside
            // 1 to 7. Such rows keep whatever text the recycled views already had.
            if (data == null) {
                return;
            }

            titleView.setText(data.getDay());
            contentView.setText(data.getTime());
        }

    }

    /**
     * Вспомогательный класс для отображения в UI.
     */
    public static class StopTimeViewModel {

        private final String day;
        /**
         * Holds 1 to 7 for weekdays starting from Monday, or 8 for createCustom entries. It plays
         * no part in equals or hashCode.
         */
        private final int dayNumber;
        private String time;

        private StopTimeViewModel(String day, String time, int dayNumber) {
            // Trimming here lets equals treat " Monday" and "monday" as the same day.
            this.day = day != null ? day.trim() : null;
            this.time = time != null ? time.trim() : null;
            this.dayNumber = dayNumber;
        }

        /**
         * Returns null for any number outside 1 to 7, for example 0 or 8, so callers must check
         * the result.
         */
        public static StopTimeViewModel createForDay(int dayNumber, String time) {
            // Day names come from string resources through the application context, so they follow
            // the app's locale.
            Context context = TaxophoneApplication.getApplication();

            switch (dayNumber) {
                case 1:
                        return new StopTimeViewModel(context.getString(R.string.stop_detail_monday),
                                time,
                                dayNumber);

                case 2:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_tuesday),
                            time,
                            dayNumber);

                case 3:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_wednesday),
                            time,
                            dayNumber);

                case 4:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_thursday),
                            time,
                            dayNumber);

                case 5:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_friday),
                            time,
                            dayNumber);

                case 6:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_saturday),
                            time,
                            dayNumber);

                case 7:
                    return new StopTimeViewModel(context.getString(R.string.stop_detail_sunday),
                            time,
                            dayNumber);
            }

            return null;
        }

        public static StopTimeViewModel createCustom(String day, String time) {
            // The value 8 lies past the seven weekday numbers, so custom entries never collide
            // with a real day.
            return new StopTimeViewModel(day, time, 8);
        }

        public String getDay() {
            return day;
        }

        public int getDayNumber() {
            return dayNumber;
        }

        public String getTime() {
            return time;
        }

        /**
         * Time can change while day is final, so an entry keeps its identity in equals and
         * hashCode when its time is updated.
         */
        public void setTime(String time) {
            this.time = time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            StopTimeViewModel that = (StopTimeViewModel) o;
            // Equality depends only on the day label, ignoring case. Time and dayNumber are not
            // compared, so two entries for the same day with different times are equal.
            return day.equalsIgnoreCase(that.day);
        }

        @Override
        public int hashCode() {
            return Objects.hash(getDay());
        }

        @Override
        public String toString() {
            return "StopTimeViwModel{" +
                    "day='" + day + '\'' +
                    ", time='" + time + '\'' +
                    '}';
        }

    }

}
