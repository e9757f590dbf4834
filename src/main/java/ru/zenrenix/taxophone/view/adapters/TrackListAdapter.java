/*
 * Shows the stops of a route as draggable rows: the first row is the departure, the last is the
 * arrival, and rows in between are numbered stops. The user can remove, reorder and add stops. For
 * an order not yet created, every row can be moved or removed; for a created order,
 * OrderProvider's flags decide which rows may be dragged, deleted or edited. Touch-helper
 * callbacks reach the adapter through onStopRemoved and onStopMoved and the holder through
 * onDragStart and onDragEnd, and every change to the list is reported to TrackListListener. The
 * list passed to setTracks is edited in place.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import analytics.AnalyticsManager;
import app.order.OrderProvider;
import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;
import ru.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import touch.DragStartListener;
import touch.TrackAdapterCallbacks;
import touch.TrackViewHolderCallbacks;

public class TrackListAdapter extends BaseRecyclerAdapter implements TrackAdapterCallbacks {
    /**
     * Shared with the caller: removals and moves edit this list directly, and getTracks returns
     * the same list.
     */
    private List<AddressBeforeCreating> tracks;
    private MenuTrackListView.DisplayType mode = MenuTrackListView.DisplayType.UNCREATED_ORDER;
    private TrackListListener listener;
    private DragStartListener dragStartListener;
    /**
     * Created lazily by the first holder that starts a drag, then reused by every holder.
     */
    private Drawable selectedBackground;


    private void notifyStopRemoveFromTrack() {
        AnalyticsManager.getInstance().trackCustomEvent("on_stop_remove_from_track", new Bundle());
    }

    public void setTracks(List<AddressBeforeCreating> tracks) {
        this.tracks = tracks;
    }

    /**
     * The address view's work mode takes this value only when a holder is created. The button,
     * drag handle and interactability use the value current at each bind.
     */
    public void setMode(MenuTrackListView.DisplayType mode) {
        this.mode = mode;
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setDragStartListener(DragStartListener listener) {
        this.dragStartListener = listener;
    }

    @Override
    public void onStopRemoved(int position) {
        // An order not yet created allows removing any row, including the first.
        if (mode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {

            tracks.remove(position);
            notifyItemRemoved(position);
            // The rows left are bound again, so their labels and the positions their delete
            // buttons hold follow the removal.
            notifyItemRangeChanged(0, tracks.size());

            if (listener != null) {
                listener.onTrackListChanged();

                notifyStopRemoveFromTrack();
            }
        } else {
            // In created-order mode, the first row can only be removed while the order is
            // editable. For example, position 0 with isEditable false returns here, while position
            // 2 is removed whatever isEditable says. Any other mode also returns without changes.
            if (mode != MenuTrackListView.DisplayType.CREATED_ORDER || position <= 0 && !isEditable())
                return;

            tracks.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(0, tracks.size());

            if (listener != null) {
                listener.onTrackListChanged();
                listener.onCreatedTrackChanged();
            }
        }

        // Reached only after a removal, in either mode.
        AnalyticsManager.getInstance().setPushEnabled();
    }

    @Override
    public void onStopMoved(int fromPosition, int toPosition) {
        if (mode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
            // The item moves one slot at a time. From 1 to 3, rows 1 and 2 are swapped, then rows
            // 2 and 3, so the item ends at 3 and the rows that were at 2 and 3 shift up by one.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++)
                    Collections.swap(tracks, i, i + 1);
            } else {
                for (int i = fromPosition; i > toPosition; i--)
                    Collections.swap(tracks, i, i - 1);
            }

            AnalyticsManager.getInstance().trackReferralClosed();
            notifyItemMoved(fromPosition, toPosition);

            if (listener != null) {
                listener.onTrackListChanged();

                Bundle data = new Bundle();
                // The move event is logged only when a listener is set.
                AnalyticsManager.getInstance().trackCustomEvent("on_stop_move_from_track", data);
            }
        } else if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
            // In created-order mode, a move into or out of the first row needs an editable order;
            // other moves go through.
            if ((fromPosition == 0 || toPosition == 0) && !isEditable())
                return;

            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++)
                    Collections.swap(tracks, i, i + 1);
            } else {
                for (int i = fromPosition; i > toPosition; i--)
                    Collections.swap(tracks, i, i - 1);
            }

            AnalyticsManager.getInstance().trackReferralClosed();
            notifyItemMoved(fromPosition, toPosition);

            if (listener != null) {
                listener.onTrackListChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        return tracks != null ? tracks.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TrackViewHolder) holder, position);
    }

    /**
     * Asks OrderProvider on every call, so the answer can change between binds.
     */
    public boolean isEditable() {
        return OrderProvider.getInstance().canEditOrderState();
    }

    public List<AddressBeforeCreating> getTracks() {
        return tracks;
    }

    public void bindViewHolder(TrackViewHolder trackHolder, int position) {
        // There is no bounds check here, so position must be valid for tracks.
        AddressBeforeCreating address = this.tracks.get(position);
        trackHolder.bind(address, position);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
        return new TrackViewHolder(v);
    }

    /**
     * onTrackListChanged follows every change to the list; onCreatedTrackChanged is called only
     * for removals in created-order mode.
     */
    public interface TrackListListener {
        void onTrackListChanged();
        void onCreatedTrackChanged();

        void onAddTrackClicked();
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements TrackViewHolderCallbacks {
        private final CompoundSimpleTextView addressView;
        private final ImageButton removeButton;
        private final View rootView;
        private final View backgroundView;

        public TrackViewHolder(View itemView) {
            super(itemView);

            this.addressView = itemView.findViewById(R.id.address_item);
            this.addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);
            // The work mode is fixed when the holder is created, from the adapter's mode at that
            // moment.
            if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                this.addressView.setWorkMode(CompoundSimpleTextView.WorkMode.CREATED_ORDER);
            } else if (mode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                this.addressView.setWorkMode(CompoundSimpleTextView.WorkMode.UNCREATED_ORDER);
            }

            this.removeButton = itemView.findViewById(R.id.action_button);
            this.rootView = itemView.findViewById(R.id.root);
            this.backgroundView = itemView.findViewById(R.id.background);
        }

        private Drawable createSelectedBackground() {
            Resources resources = TaxophoneApplication.instance().getResources();

            Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.track_address_selected_background, null);
            if (drawable != null) {
                // Alpha 30 out of 255 keeps the highlight faint.
                drawable.setAlpha(30);
                return drawable;
            }

            return null;
        }

        private void setRemoveEnabled(boolean value) {
            removeButton.setEnabled(value);
            // A disabled button is drawn at 40 percent opacity rather than hidden.
            removeButton.setAlpha(value ? 1.0f : 0.4f);
        }

        private boolean isIntermediate(int position) {
            // Counts the last row too; only position 0 is excluded.
            return position > 0;
        }

        private View.OnClickListener createAddClickListener() {
            return this::onAddClick;
        }

        private View.OnClickListener createDeleteClickListener(int position) {
            // The position is captured at bind time. After a removal the remaining rows are
            // rebound, which replaces these listeners with ones holding the new positions.
            return v -> onDeleteClick(position, v);
        }

        private void updateButton(int position) {
            boolean isAuction = OrderProvider.getInstance().isAuctionMode();
            boolean isRollbackFlag = OrderProvider.getInstance().isNoCardFlag();

            if (mode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                setRemoveEnabled(true);
                removeButton.setVisibility(View.VISIBLE);
            } else if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                // Hides the button on the last row when the order is not an auction, the no-card
                // flag is set and the last address is empty.
                if (!isAuction && isRollbackFlag && tracks != null && tracks.get(tracks.size() - 1).isEmptyAddress() && position == (tracks.size() - 1)) {
                    removeButton.setVisibility(View.GONE);
                    setRemoveEnabled(false);
                    removeButton.setOnClickListener(null);
                } else if (!OrderProvider.getInstance().canAddStops()) {
                    setRemoveEnabled(false);
                    removeButton.setVisibility(View.GONE);
                } else {
                    // Otherwise the button is enabled only for filled rows past the first and
                    // shown on all rows past the first; INVISIBLE on the first row keeps the space
                    // the button takes.
                    boolean isFilled = isStopFilled(position);
                    setRemoveEnabled(isFilled);
                    removeButton.setVisibility(isIntermediate(position) ? View.VISIBLE : View.INVISIBLE);
                }
            }

            // The last row's button adds a stop and middle rows delete themselves; the first row
            // gets no click listener, and a recycled holder drops the one it had.
            if (position > 0) {
                if (position == tracks.size() - 1) {
                    removeButton.setOnClickListener(createAddClickListener());
                } else {
                    removeButton.setOnClickListener(createDeleteClickListener(position));
                }
            } else {
                removeButton.setOnClickListener(null);
            }
        }

        private void bindAddress(AddressBeforeCreating address, int position) {
            this.addressView.setInitialAddress(address);

            // Position 0 is checked before the arrival case, so a one-row list shows a departure.
            if (position == 0) {
                this.addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
            } else if (position == tracks.size() - 1) {
                this.addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);

                // The last row gets the tinted add selector instead of the remove icon, and
                // returns before the remove icon below is set.
                removeButton.setImageResource(R.drawable.ic_remove_addr);
                removeButton.setImageDrawable(BitmapUtils.getTintedSelectorDrawable(R.drawable.icon_add, R.color.accent, R.color.accent_darken));
                return;
            } else {
                this.addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                // Stops are numbered by position, so the first stop after the departure is 1.
                this.addressView.setStopIndex(position);
            }
            removeButton.setImageResource(R.drawable.ic_remove_addr);
        }

        private void updateInteractable(int position) {
            // Only the first row of a created order can be shown disabled, and it is disabled
            // while the order state can't be edited.
            if (position == 0 && mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                if (!OrderProvider.getInstance().canEditOrderState()) {
                    addressView.setDisabledStyle();
                } else {
                    addressView.setInteractable(true);
                }
            } else {
                this.addressView.setInteractable(true);
            }
        }

        private void updateDragHandle(AddressBeforeCreating address, int position) {
            boolean isAuction = OrderProvider.getInstance().isAuctionMode();
            boolean isRollbackFlag = OrderProvider.getInstance().isNoCardFlag();

            if (mode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                addressView.getDraggableView().setEnabled(true);
                addressView.getDraggableView().setVisibility(View.VISIBLE);
            } else if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                // The handle is hidden when all of these hold: not an auction, the no-card flag
                // set, an empty last address, this row is the last one, the order editable, and
                // exactly two rows. Every other case takes this first branch.
                if (isAuction || !isRollbackFlag || tracks == null || !tracks.get(tracks.size() - 1).isEmptyAddress() || position != tracks.size() - 1 || !isEditable() || tracks.size() != 2) {
                    if (position == 0) {
                        // The departure row can be dragged only in a list of more than one row
                        // whose last address is filled, and then only while the order is editable.
                        if (!(tracks != null && tracks.size() == 1) && tracks != null && !tracks.get(tracks.size() - 1).isEmptyAddress()) {
                            addressView.getDraggableView().setEnabled(isEditable());
                            addressView.getDraggableView().setVisibility(isEditable() ? View.VISIBLE : View.GONE);
                        } else {
                            addressView.getDraggableView().setEnabled(false);
                            addressView.getDraggableView().setVisibility(View.GONE);
                        }
                    } else if (tracks != null && !tracks.get(tracks.size() - 1).isEmptyAddress()) {
                        addressView.getDraggableView().setEnabled(true);
                        addressView.getDraggableView().setVisibility(View.VISIBLE);
                    } else {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    }
                } else {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                }
            }

            // The touch listener is attached on every bind, in both modes.
            addressView.getDraggableView().setOnTouchListener((v, e) -> onDragTouch(v, e));
        }

        private void onAddClick(View v) {
            if (listener != null) {
                listener.onAddTrackClicked();
            }
        }

        private void onDeleteClick(int position, View v) {
            // The captured position is checked against the current list, and the first row is
            // never removed here.
            if (position > 0 && position < tracks.size()) {
                tracks.remove(position);
                // All rows are rebound, because every row after the removed one changes position,
                // label and captured position.
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onTrackListChanged();

                    if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                        listener.onCreatedTrackChanged();
                    }
                }

                notifyStopRemoveFromTrack();
                AnalyticsManager.getInstance().setPushEnabled();
            }
        }

        private boolean onDragTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only ACTION_DOWN starts the drag, and returning false lets the view go on
                // handling the touch.
                dragStartListener.onStartDrag(this);
            }

            return false;
        }

        private boolean isStopFilled(int position) {
            if (tracks == null)
                return false;

            if (position < 0 || position >= tracks.size())
                return false;

            AddressBeforeCreating address = tracks.get(position);
            // The departure row never counts as filled, so in created-order mode its button stays
            // disabled.
            return position > 0
                    && address != null
                    && !address.isEmptyAddress();
        }

        @Override
        public void onDragEnd() {
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
            // Rebinding all rows 250 ms after the drop updates labels, stop numbers and captured
            // positions after the moves. The Handler posts to the looper of the thread that ends
            // the drag.
            new Handler().postDelayed(TrackListAdapter.this::notifyDataSetChanged, 250);
        }

        @Override
        public void onDragStart() {
            if (selectedBackground == null) {
                selectedBackground = createSelectedBackground();
            }

            if (selectedBackground != null) {
                backgroundView.setBackground(selectedBackground);
            }
        }

        void bind(AddressBeforeCreating address, int position) {
            if (address == null)
                return;

            // bindAddress sets the button icon before updateButton sets the button's state and
            // listener, and the drag handle is configured before the row's interactability is set.
            this.bindAddress(address, position);
            this.updateButton(position);
            this.updateDragHandle(address, position);
            bindItemView(this.rootView, position);
            this.updateInteractable(position);
            this.addressView.refresh();
        }
    }
}
