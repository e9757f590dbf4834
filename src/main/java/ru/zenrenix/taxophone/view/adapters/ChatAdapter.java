/*
 * Turns a list of chat messages into RecyclerView rows. buildItems puts a date header row before
 * the first message and before each message that is later than the last header's date, and each
 * message becomes a client or driver bubble. setMessages must run before anything shows, since
 * items stays null and the count is 0 until then. ChatViewHolder binds the header, location icon,
 * text or coordinate link, time and delivery status, and reports taps and copies through
 * ChatListener. A scroll listener added on attach reports the top row and tracks the newest row
 * seen at the bottom edge.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.format.DateUtils2;
import app.format.HtmlUtils;
import app.format.ScreenUtils;
import app.language2.LanguageManager;
import app.order.OrderProvider;
import recycler.BaseRecyclerAdapter;
import ordertime.TimeProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.ItemSelectionView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

public class ChatAdapter extends BaseRecyclerAdapter implements ItemSelectionView.ItemSelectionListener {

    /**
     * Widest a bubble may grow: three quarters of the screen width, fixed once when the class
     * loads; a 1080 px wide screen gives 810 px.
     */
    private static final int maxBubbleWidth = (int) (ScreenUtils.getScreenWidth() * 0.75);
    /**
     * Start padding for a plain message bubble, which bindLocation swaps with locationPadding.
     * Both are read from the application's resources at class load, so the application instance
     * must exist by then.
     */
    private static final int mediumMargin = (int) TaxophoneApplication.instance()
            .getResources()
            .getDimension(R.dimen.medium_margin);
    private static final int locationPadding = (int) TaxophoneApplication.instance()
            .getResources()
            .getDimension(R.dimen.location_msg_start_padding);

    /**
     * Formats for header days and bubble times, built with the system locale LanguageManager
     * reports when the adapter is created.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy",
            LanguageManager.getInstance().getSystemLocale());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm",
            LanguageManager.getInstance().getSystemLocale());

    /**
     * Highest-id row seen at the bottom edge while scrolling; null until a scroll reaches a row.
     */
    private ChatItem newestItem;
    private ChatItem topItem;

    /**
     * Rows built by buildItems, headers and messages mixed in display order; null until
     * setMessages is called.
     */
    private List items;
    private ChatListener listener;
    private RecyclerView recyclerView;
    /**
     * Only the STATE mode lets bindStatus show delivery icons.
     */
    private ChatView.WorkMode viewMode;

    /**
     * Keeps the row with the largest id: with newest id 12, an item with id 15 replaces it and one
     * with id 9 does not. Headers carry negative ids, so they never replace a held message row,
     * and a null item never changes the held row.
     */
    private void updateNewest(ChatItem item) {
        if (newestItem == null || item != null && item.getId() > newestItem.getId()) {
            newestItem = item;
        }
    }

    /**
     * Walks the messages in the given order, skipping nulls, and emits a header row whenever a
     * message's calendar compares later than the last header's, then the message row itself.
     * Example: ids 5 and 6 on one day and 7 on a later one give header -5, 5, 6, header -7, 7,
     * provided calendarOf gives 6 no later than 5. An earlier message never opens a header, so
     * input is expected in time order. Null or empty input gives an empty list, not null.
     */
    private List buildItems(List messages) {
        List result = new ArrayList<>();
        if (messages != null && !messages.isEmpty()) {
            Calendar previousDate = null;
            for (ChatMessage message : (List<ChatMessage>) messages) {
                if (message != null) {
                    Calendar msgDate = DateUtils2.calendarOf(message.getTime());

                    if (previousDate == null) {
                        // первое сообщение - сразу добавим заголовок
                        ChatItem headerMessage = new ChatItem(-message.getId(),
                                message.getSenderType(), message.getReceiverType(), message.getText(),
                                message.getTime(), message.getStatus());
                        headerMessage.viewType = ItemType.HEADER;
                        headerMessage.date = DateUtils2.parseCalendar(message.getTime());
                        result.add(headerMessage);
                        // Only a header moves previousDate, so each later message is compared with
                        // the date of the header it falls under.
                        previousDate = msgDate;
                    } else {
                        // если дата текущего сообщения больше даты последнего заголовка
                        // значит это сообщение с новой датой - добавим заголовок
                        if (msgDate.compareTo(previousDate) > 0) {
                            ChatItem headerMessage = new ChatItem(-message.getId(),
                                    message.getSenderType(), message.getReceiverType(),
                                    message.getText(),
                                    message.getTime(), message.getStatus());
                            headerMessage.viewType = ItemType.HEADER;
                            headerMessage.date = DateUtils2.parseCalendar(message.getTime());
                            result.add(headerMessage);
                            previousDate = msgDate;
                        }
                    }

                    ChatItem item = new ChatItem(message.getId(), message.getSenderType(),
                            message.getReceiverType(), message.getText(), message.getTime(),
                            message.getStatus());
                    // Any sender other than CLIENT is drawn as a driver bubble.
                    item.viewType = message.getSenderType() == ChatMessage.SenderType.CLIENT
                            ? ItemType.CLIENT
                            : ItemType.DRIVER;
                    item.date = DateUtils2.parseCalendar(message.getTime());
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Converts the row's calendar into a Date through TimeProvider, using the departure time zone
     * of the order OrderProvider holds as uncreated. It needs item.date to be set and that order
     * to exist.
     */
    private Date getItemDate(ChatItem item) {
        TaxophoneTimeZone timeZone = OrderProvider.getInstance()
                .getUncreatedOrder()
                .getDepartureTimezone();
        return TimeProvider.getInstance().getCalendar(item.date.getTimeInMillis(), timeZone).getTime();
    }

    /**
     * Returns the tracked newest row. Before any scroll has set one, it falls back to the row at
     * the last visible position of a linear layout, or null when there is no layout, no visible
     * row or no items.
     */
    public ChatItem getNewestOrFirstVisible() {
        if (newestItem != null) {
            return newestItem;
        }
        // the newest item is not known yet, so take the last visible one
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                int pos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                if (pos >= 0) {
                    return items != null && !items.isEmpty() ? (ChatItem) items.get(pos) : null;
                }
            }
        }
        return null;
    }

    /**
     * Recognises a location message: the whole text must be ###{"coords":[...]}###, with only
     * digits, commas, dots, spaces and minus signs inside the brackets, case ignored. Example:
     * ###{"coords":[55.7, 37.6]}### gives "55.7, 37.6". Any other text, or bracket content without
     * a comma, gives an empty string, which the holders treat as plain text.
     */
    public String extractCoords(ChatMessage message) {
        Matcher matcher = Pattern.compile("###\\{\"coords\":\\[([\\d,.\\s-]*)\\]\\}###",
                Pattern.CASE_INSENSITIVE)
                .matcher(message.getText());
        if (matcher.matches() && matcher.groupCount() == 1) {
            String coordsMatch = matcher.group(1);
            if (coordsMatch == null || coordsMatch.isEmpty() || !coordsMatch.contains(",")) {
                return "";
            } else {
                return coordsMatch;
            }
        } else {
            return "";
        }
    }

    /**
     * Returns a new list of the non-null rows, dropping headers unless withHeaders is set; null if
     * setMessages has not run.
     */
    public List getItems(boolean withHeaders) {
        if (items == null) return null;
        List result = new ArrayList<>();
        for (ChatItem item : (List<ChatItem>) items) {
            if (item != null) {
                if (withHeaders || item.viewType != ItemType.HEADER) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public void bindHolder(ChatViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * Inflates the layout that matches the ordinal from getItemViewType; any value other than
     * CLIENT or DRIVER gets the header layout.
     */
    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == ItemType.CLIENT.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_client, parent, false);
        } else if (viewType == ItemType.DRIVER.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_driver, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_header, parent, false);
        }
        return new ChatViewHolder(view, viewType);
    }

    /**
     * Calls the base detach directly, because onViewDetachedFromWindow below routes here and
     * calling it again would loop.
     */
    public void onHolderDetached(ChatViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public void setListener(ChatListener chatListener) {
        this.listener = chatListener;
    }

    /**
     * Rebuilds every row from scratch. Nothing here notifies the RecyclerView, and newestItem and
     * topItem keep their old rows.
     */
    public void setMessages(List messages) {
        this.items = buildItems(messages);
    }

    public void setViewMode(ChatView.WorkMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * isHeader, getHeaderLayoutId, bindHeaderView and getHeaderPositionFor serve the base
     * adapter's header handling. They all index into items, so they need setMessages to have run.
     */
    @Override
    public boolean isHeader(int position) {
        ChatItem item = (ChatItem) this.items.get(position);
        return item.viewType == ItemType.HEADER;
    }

    @Override
    public int getHeaderLayoutId(int headerIndex) {
        return R.layout.chat_list_item_header;
    }

    /**
     * Fills a header view outside the holders, using the same day format and time zone as
     * bindHeader.
     */
    @Override
    public void bindHeaderView(View header, int headerIndex) {
        ChatItem item = (ChatItem) this.items.get(headerIndex);
        TextView headerTitle = header.findViewById(R.id.header);
        Date messageDate = getItemDate(item);
        headerTitle.setText(dateFormat.format(messageDate));
        if (headerTitle.getVisibility() != View.VISIBLE) headerTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Walks back from position to the nearest header row: rows H, 5, 6, H, 7 give 0 for position 2
     * and 3 for position 4. If no header is found it returns 0, and buildItems makes row 0 a
     * header for any non-empty list.
     */
    @Override
    public int getHeaderPositionFor(int position) {
        while (true) {
            if (isHeader(position)) break;
            position--;
            if (position < 0) {
                position = 0;
                break;
            }
        }
        return position;
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    /**
     * The ItemType ordinal is the view type, which onCreateViewHolder and ChatViewHolder read
     * back.
     */
    @Override
    public int getItemViewType(int position) {
        ChatItem item = (ChatItem) this.items.get(position);
        return item.viewType.ordinal();
    }

    /**
     * Keeps the RecyclerView for getNewestOrFirstVisible. The scroll listener is added only when a
     * LinearLayoutManager is set at attach time, and each attach adds another listener.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    // Reports the top row and tracks the newest bottom row. If a header is at an
                    // edge, the row above it (or below it at position 0) is used instead, so the
                    // reported id is always a message id.
                    if (firstVisibleItemPosition >= 0 && items != null && !items.isEmpty()) {
                        ChatItem firstVisibleItem = (ChatItem) items.get(firstVisibleItemPosition);
                        if (firstVisibleItem.viewType == ItemType.HEADER
                                && firstVisibleItemPosition > 0) {
                            firstVisibleItem = (ChatItem) items.get(firstVisibleItemPosition - 1);
                        } else if (firstVisibleItem.viewType == ItemType.HEADER
                                && items.size() > 1) {
                            // Position 0 is a header followed by its first message, since
                            // buildItems always puts a message row right after each header.
                            firstVisibleItem = (ChatItem) items.get(firstVisibleItemPosition + 1);
                        }

                        if (firstVisibleItem != null) {
                            if (listener != null) {
                                listener.onTopItemChanged(firstVisibleItem.getId());
                            }
                        }

                        // lastVisibleItemPosition is not checked here for -1. Note that the header
                        // adjustment below is guarded by the last-visible position.
                        ChatItem lastVisibleItem = (ChatItem) items.get(lastVisibleItemPosition);
                        // topItem holds the adjusted top row, never the header that was at the
                        // edge unless only one row exists.
                        topItem = firstVisibleItem;
                        if (lastVisibleItem.viewType == ItemType.HEADER
                                && lastVisibleItemPosition > 0) {
                            lastVisibleItem = (ChatItem) items.get(lastVisibleItemPosition - 1);
                        }

                        updateNewest(lastVisibleItem);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ChatViewHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onHolderDetached((ChatViewHolder) holder);
    }

    /**
     * Row set by the last scroll callback; null before any scroll.
     */
    public ChatItem getTopVisibleItem() {
        return topItem;
    }

    /**
     * A ChatMessage that also carries the row type and a parsed calendar; buildItems sets both
     * right after construction.
     */
    public static class ChatItem extends ChatMessage {

        private ItemType viewType;
        private Calendar date;

        public ChatItem(long id, SenderType senderId, SenderType receiverId, String message,
                String dateTime, Status status) {
            super(id, senderId, receiverId, message, dateTime, status);
            parseDate();
        }

        /**
         * Leaves date null when the time string is null or empty; buildItems then sets date again
         * from the same string.
         */
        private void parseDate() {
            String time = getTime();
            if (time != null && !time.isEmpty()) {
                date = DateUtils2.parseCalendar(time);
            }
        }
    }

    /**
     * Looks up only the views its own row type has and leaves the rest null, so every bind step
     * checks its view for null and skips rows that lack it.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {

        private final int viewType;
        private TextView header;
        private TextView time;
        private ImageView status;
        private ImageView location;
        private TextView message;

        public ChatViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            // Client rows have a status icon; driver rows do not.
            if (viewType == ItemType.HEADER.ordinal()) {
                header = itemView.findViewById(R.id.header);
            } else if (viewType == ItemType.CLIENT.ordinal()) {
                message = itemView.findViewById(R.id.message);
                time = itemView.findViewById(R.id.time);
                location = itemView.findViewById(R.id.location);
                status = itemView.findViewById(R.id.status);
            } else if (viewType == ItemType.DRIVER.ordinal()) {
                location = itemView.findViewById(R.id.location);
                message = itemView.findViewById(R.id.message);
                time = itemView.findViewById(R.id.time);
            }
        }

        /**
         * Shows the row's day in the departure time zone that getItemDate applies.
         */
        private void bindHeader(ChatItem item) {
            if (header == null) return;
            Date messageDate = getItemDate(item);
            header.setText(dateFormat.format(messageDate));
            if (header.getVisibility() != View.VISIBLE) header.setVisibility(View.VISIBLE);
        }

        /**
         * A recycled holder may come from a location row or a plain one, so both branches set the
         * icon, visibility and start padding of the message. Location rows widen the start padding
         * to leave room for the icon.
         */
        private void bindLocation(ChatItem item) {
            if (location == null) return;

            String coords = extractCoords(item);
            if (!coords.isEmpty()) {
                location.setImageDrawable(BitmapUtils.getTintedDrawable(
                        R.drawable.ic_get_current_location,
                        R.color.no_msg_text_color));
                location.setVisibility(View.VISIBLE);
                if (message != null) {
                    message.setPadding(locationPadding, message.getPaddingTop(),
                            message.getPaddingEnd(), message.getPaddingBottom());
                }
            } else {
                location.setImageDrawable(null);
                location.setVisibility(View.GONE);
                if (message != null) {
                    message.setPadding(mediumMargin, message.getPaddingTop(),
                            message.getPaddingEnd(), message.getPaddingBottom());
                }
            }
        }

        /**
         * Binds coordinate or plain text first, then sets the enabled state, width limit and long
         * click from the same coords result.
         */
        private void bindMessage(ChatItem item) {
            if (message == null) return;

            String coords = extractCoords(item);
            if (!coords.isEmpty()) {
                bindCoords(item);
            } else {
                bindPlainText(item);
            }
            setMessageEnabled(coords);
            applyMaxWidth();
            bindLongClick(item, coords);
        }

        /**
         * Formats the Date of item.date directly, without going through getItemDate.
         */
        private void bindTime(ChatItem item) {
            if (time != null) {
                time.setText(timeFormat.format(item.date.getTime()));
                if (time.getVisibility() != View.VISIBLE) time.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Draws nothing unless the view mode is STATE. Then it maps DELIVERED, READ, SENDING and
         * ERROR to their icons and hides the view for any other status.
         */
        private void bindStatus(ChatItem item) {
            if (status == null || viewMode == null || viewMode != ChatView.WorkMode.STATE) return;

            if (item.getStatus() == ChatMessage.Status.DELIVERED) {
                status.setImageDrawable(BitmapUtils.getTintedDrawable(
                        R.drawable.ic_message_undelivered,
                        R.color.driver_msg_background_color));
                status.setVisibility(View.VISIBLE);
            } else if (item.getStatus() == ChatMessage.Status.READ) {
                status.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_message_read,
                        R.color.driver_msg_background_color));
                status.setVisibility(View.VISIBLE);
            } else if (item.getStatus() == ChatMessage.Status.SENDING) {
                status.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_message_sending,
                        R.color.driver_msg_background_color));
                status.setVisibility(View.VISIBLE);
            } else if (item.getStatus() == ChatMessage.Status.ERROR) {
                status.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_message_error,
                        R.color.enabled_heart_color));
                status.setVisibility(View.VISIBLE);
            } else {
                status.setImageDrawable(null);
                status.setVisibility(View.GONE);
            }
        }

        /**
         * Shows a fixed label instead of the raw coordinates. Client rows get plain
         * accent-coloured text with no tap handler; driver rows are styled as an underlined link
         * and report the id through onCoordsOpened when tapped.
         */
        private void bindCoords(ChatItem item) {
            if (message == null) return;

            message.setText(R.string.chat_msg_driver_coords_msg_lable);
            if (viewType == ItemType.CLIENT.ordinal()) {
                message.setTextColor(
                        ContextCompat.getColor(TaxophoneApplication.getApplication(),
                                R.color.accent_button_text_color));
                message.setPaintFlags(message.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                message.setOnClickListener(null);
            } else if (viewType == ItemType.DRIVER.ordinal()) {
                message.setTextColor(
                        ContextCompat.getColor(TaxophoneApplication.getApplication(),
                                R.color.hyperlink_color));
                message.setPaintFlags(message.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                message.setOnClickListener(view -> ChatViewHolder.this.onCoordsClicked(item, view));
            }
        }

        /**
         * Clears the tap handler and underline that a recycled coordinate row may have left.
         */
        private void bindPlainText(ChatItem item) {
            if (message == null) return;

            message.setOnClickListener(null);
            message.setText(item.getText());
            message.setPaintFlags(message.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            if (viewType == ItemType.CLIENT.ordinal()) {
                message.setTextColor(
                        ContextCompat.getColor(TaxophoneApplication.getApplication(),
                                R.color.accent_button_text_color));
            } else if (viewType == ItemType.DRIVER.ordinal()) {
                message.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(),
                        R.color.primary_text_color));
            }
        }

        /**
         * A client's coordinate row is disabled; plain text rows and all driver rows stay enabled.
         */
        private void setMessageEnabled(String coords) {
            if (message == null) return;
            message.setEnabled(coords.isEmpty() || viewType == ItemType.DRIVER.ordinal());
        }

        /**
         * Only plain text rows can be long-pressed to copy; coordinate rows drop the listener.
         */
        private void bindLongClick(ChatItem item, String coords) {
            if (message == null) return;

            if (coords.isEmpty()) {
                message.setOnLongClickListener(view -> ChatViewHolder.this.onMessageLongClick(item, view));
            } else {
                message.setOnLongClickListener(null);
            }
        }

        private void applyMaxWidth() {
            if (message == null) return;

            message.setMaxWidth(maxBubbleWidth);
            if (message.getVisibility() != View.VISIBLE) message.setVisibility(View.VISIBLE);
        }

        /**
         * Binds the row at position from items, running every bind step; each step skips itself
         * when its view is absent for this row type.
         */
        public void bind(int position) {
            ChatItem item = (ChatItem) items.get(position);
            if (item == null) return;

            bindHeader(item);
            bindLocation(item);
            bindMessage(item);
            bindTime(item);
            bindStatus(item);
        }

        private void onCoordsClicked(ChatItem item, View view) {
            if (listener != null) {
                listener.onCoordsOpened(item.getId());
            }
        }

        /**
         * Copies the raw text to the clipboard through HtmlUtils and asks the listener to show a
         * confirmation. It returns false, so the long press is not marked as consumed.
         */
        private boolean onMessageLongClick(ChatItem item, View view) {
            if (viewType == ItemType.CLIENT.ordinal() || viewType == ItemType.DRIVER.ordinal()) {
                HtmlUtils.copyText(TaxophoneApplication.instance(), item.getText());

                if (listener != null) {
                    listener.showMessage(R.string.chat_msg_copy_msg);
                }
            }
            return false;
        }
    }

    /**
     * Receives scroll reports, short notices and coordinate taps; every call from the adapter
     * first checks that listener is not null.
     */
    public interface ChatListener {
        /**
         * Gets an id from the scroll listener, moved off header rows.
         */
        void onTopItemChanged(long messageId);

        void showMessage(int resId);

        void onCoordsOpened(long itemId);

    }

    /**
     * The ordinals double as view type ints (HEADER 0, CLIENT 1, DRIVER 2), so every comparison
     * goes through ordinal().
     */
    enum ItemType {HEADER, CLIENT, DRIVER}

    /**
     * Gives each row the side spacing on both sides and the bottom spacing below it, with nothing
     * on top.
     */
    public static class ChatItemDecoration extends RecyclerView.ItemDecoration {

        private final int bottomSpacing;
        private final int sideSpacing;

        public ChatItemDecoration(int bottomSpacing, int sideSpacing) {
            this.bottomSpacing = bottomSpacing;
            this.sideSpacing = sideSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(sideSpacing, 0, sideSpacing, bottomSpacing);
        }
    }
}
