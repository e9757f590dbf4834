package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.transport.special.JaldaToService;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class WorkTypeAdapter extends BaseRecyclerAdapter {

    /**
     * Shared typefaces mark the selected row as regular and the others as light. They are created
     * once for all holders instead of on every bind.
     */
    public static final Typeface REGULAR_TYPEFACE = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface LIGHT_TYPEFACE = Typeface.create("sans-serif-light", Typeface.NORMAL);

    private final Context context;
    private List<WorkType> workTypes;

    public WorkTypeAdapter() {
        // Uses the application context, so the adapter keeps no reference to an activity; it is
        // used only to resolve colors.
        this.context = TaxophoneApplication.instance();
    }

    /**
     * Возвращает количество элементов адаптера
     */
    @Override
    public int getItemCount() {
        // The list stays null until setWorkTypes is called, and that counts as zero items.
        return (workTypes != null) ? workTypes.size() : 0;
    }

    /**
     * Вызывается RecyclerView для отображения данных, указанных на позиции элемента.
     * Этот метод должен обновить содержимое itemView, чтобы отразить элемент на заданной позиции.
     * @param holder    ViewHolder, который содержит набор View
     * @param position  Позиция элемента в adapter
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Assumes every holder was created by onCreateViewHolder below; any other holder type
        // throws ClassCastException.
        bindItem((WorkTypeViewHolder) holder, position);
    }

    /**
     * Связывает WorkTypeViewHolder с элементом в заданной позиции
     * @param holder    ViewHolder, который содержит набор View
     * @param position  Позиция элемента в adapter
     */
    public void bindItem(WorkTypeViewHolder holder, final int position) {
        holder.bind(position);
    }

    /**
     * Вызывается, когда recycler view необходим новый объект ViewHolder заданного типа
     * @param parent   ViewGroup, в которой будет использоваться новое View
     * @return созданный ViewHolder
     */
    @Override
    public WorkTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_work_type, parent, false);
        return new WorkTypeViewHolder(view);
    }

    /**
     * Does not call notifyDataSetChanged; the caller must notify the adapter after replacing the
     * list.
     */
    public void setWorkTypes(List<WorkType> workTypes) {
        this.workTypes = workTypes;
    }

    // ---------------------
    // внутренние классы
    // ---------------------

    /**
     * ViewHolder для отображения услуги.
     */
    class WorkTypeViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        private final ViewGroup requirementsView;

        private final ImageView iconView;

        WorkTypeViewHolder(View itemView) {
            super(itemView);

            requirementsView = itemView.findViewById(R.id.item_requirements_view);

            titleView = itemView.findViewById(R.id.item_requirements_title);
            // Long service names wrap to at most four lines.
            titleView.setMaxLines(4);

            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        void bind(int position) {
            // Out-of-range positions leave the holder showing its previous content instead of
            // throwing.
            if (position < 0 || position >= workTypes.size()) {
                return;
            }

            WorkType data = workTypes.get(position);
            // Null entries are skipped in the same way, so a recycled row keeps its old text and
            // state.
            if (data == null) {
                return;
            }

            // Selection is read from the service on each bind, so rows change state only when they
            // are rebound.
            WorkType selectedWorkType = JaldaToService.getInstance().getSelectedWorkType();
            // тайтл
            titleView.setText(data.getName());

            //-----------------------------------------------------------------------
            // определение цветов и иконки для данных
            //-----------------------------------------------------------------------
            if (data.equals(selectedWorkType)) {
                // выбранный тип работ
                iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
                // Both branches set the color, typeface and icon, so a recycled row never keeps
                // the look of a previously selected row.
                titleView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
                titleView.setTypeface(REGULAR_TYPEFACE);
            } else {
                iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
                titleView.setTypeface(LIGHT_TYPEFACE);
            }

            // Attaches the base adapter's item handling to the whole row, using this position.
            bindItemView(requirementsView, position);
        }

    }

}
