/*
 * Shows and sends the chat between the client and the driver of one order, either live (STATE
 * mode) or for a past order (HISTORY mode). The host calls the setters for work mode, order or
 * history item, crew, listener and display state, then calls updateViews. updateViews starts Rx
 * loads from OrderProvider whose lists reach showMessages, which fills the adapter, scrolls once
 * and refreshes the unread badge. Typed text or a received location becomes pendingMessage, which
 * sendPendingMessage posts and onMessageSent appends. lastSeenMessageId and lastReadMessageId are
 * shared by the scroll, layout and adapter callbacks and are reported back to OrderProvider as the
 * user reads.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import androidx.appcompat.app.AppCompatActivity;
import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsManager;

import base.BaseView;
import views.CommentInputFilter;

import app.crews.CrewsManager;

import dialogs.ConfirmDialog;

import app.format.DateUtils2;
import app.format.HtmlUtils;
import app.format.NumberUtils;
import app.format.ScreenUtils;


import app.logging.Logger2;

import app.order.OrderProvider;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.adapters.ChatAnswerAdapter;
import ru.zenrenix.taxophone.view.adapters.SpaceItemDecoration;
import ru.zenrenix.taxophone.view.view.ItemSelectionView;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.map.model.MapLayer;
import app.map.model.ThemeColor;

public class ChatView extends BaseView implements ChatAdapter.ChatListener {

    /**
     * Read once when the class loads. updateScrollState treats the keyboard as open when the
     * screen height minus this view's height exceeds the 200dp threshold.
     */
    public final static int screenHeight = ScreenUtils.getScreenHeight();
    public final static int keyboardThreshold = ScreenUtils.dpToPx(200);

    private TopBarView topBar;
    private TextView emptyText;
    private ImageView backgroundImage;
    private ImageButton locationButton;
    private ImageButton sendButton;
    private RecyclerView templatesRecycler;
    private RecyclerView messagesRecycler;
    private ProgressBar sendProgress;
    private ProgressBar loadingProgress;
    private EditText messageInput;
    private ChatAdapter messagesAdapter;
    private LinearLayoutManager layoutManager;

    private TextView messagesCountText;
    private View messagesButton;

    /**
     * Built in a field initializer, which runs after the superclass constructor, so resources are
     * already reachable. Positions in the templates list index into this three-item unmodifiable
     * list.
     */
    private final List<String> standardMessages = getStandardMessagesList();
    /**
     * Stays null until setWorkMode is called, and then none of the STATE or HISTORY branches run.
     */
    private WorkMode workMode;
    private ChatViewListener listener;
    private OrderAccelerationsView.DisplayState displayState;
    /**
     * scrollState is the current keyboard estimate; lastScrollState keeps the previous one, so the
     * listener hears only about changes.
     */
    private ScrollState scrollState;
    private ScrollState lastScrollState;
    /**
     * Paired with scrollRunnable for the delayed refresh that scheduleListenerCall posts and
     * cancelListenerCall removes.
     */
    private Handler handler;
    private Runnable scrollRunnable;
    /**
     * Message being composed or sent. The text watcher rebuilds it on each edit and
     * onLocationReceived replaces it. onMessageSent clears it; the error paths keep it so that a
     * retry resends the same message.
     */
    private ChatMessage pendingMessage;
    /**
     * Seeded from the provider's highest driver-read id and only raised by markMessageRead.
     * getFirstUnreadMessagePos scrolls the live chat to the message with this id.
     */
    private long lastReadMessageId;
    /**
     * Newest message id the user has seen. It is seeded from the provider and raised by the layout
     * listener and updateLastSeenMessage. getUnreadCount counts past it, and saveLastReadMessage
     * sends it on detach.
     */
    private long lastSeenMessageId;
    private CrewInfo crew;
    private ScrollStateListener scrollStateListener;
    /**
     * Set by updateViews and consumed by the next showMessages that receives a non-empty list, so
     * the list scrolls only once per update.
     */
    private boolean scrollToBottomPending;
    private Disposable orderRequest;
    /**
     * HISTORY paging state used by loadMoreIfNeeded. Zero means no top item has been recorded yet.
     */
    private long oldestLoadedMessageId;
    private int historyLoadCounter;
    /**
     * Cleared while a send is in flight and set again when a list arrives. While it is false,
     * markMessageRead reports nothing.
     */
    private boolean autoScrollEnabled = true;
    /**
     * Every subscription is added here. Once clearDisposables has run, RxJava disposes anything
     * added later straight away, so later loads do nothing.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable historyRequest;
    /**
     * Keeps repeated setupTemplatesList calls from stacking spacing decorations.
     */
    private boolean templatesDecorationAdded;
    private boolean internetAvailable = true;
    /**
     * True while the one-shot layout listener from setupLayoutListener is registered, so
     * showMessages cannot stack duplicates.
     */
    private boolean scrollListenerAttached;
    /**
     * Set when the unread button is tapped. It stops scroll events from re-showing the badge until
     * the view is attached or detached again.
     */
    private boolean unreadAnchorPinned = false;
    /**
     * Only one of historyItem and createdOrder is non-null at a time, because each setter clears
     * the other.
     */
    private OrdersHistoryItem historyItem;
    private CreatedOrder createdOrder;
    /**
     * Kept in a field so the same instance can be removed in onDetachedFromWindow.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::updateScrollState;

    public ChatView(Context context) {
        super(context);
        initView();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Replaces any pending call, then asks the listener to refresh after 1000 ms, using a Handler
     * on the calling thread's looper. updateViews uses it when there is nothing to show;
     * onTopBarClick cancels it and refreshes at once.
     */
    private void scheduleListenerCall() {
        cancelListenerCall();
        handler = new Handler();
        scrollRunnable = () -> notifyListenerRefresh();
        handler.postDelayed(scrollRunnable, 1000);
    }

    /**
     * Stops only the timestamp poll; the same disposable also stays in the composite.
     */
    private void cancelOrderRequest() {
        if (orderRequest != null && !orderRequest.isDisposed()) {
            orderRequest.dispose();
        }
    }

    /**
     * Hides both the empty-state text and its background picture once real messages are shown.
     */
    private void clearEmptyText() {
        emptyText.setText(null);
        emptyText.setVisibility(GONE);
        backgroundImage.setVisibility(GONE);
    }

    /**
     * Stops the latest message-list stream, for example so it cannot redraw the list while a send
     * is in progress.
     */
    private void cancelMessagesRequest() {
        if (historyRequest != null && !historyRequest.isDisposed()) {
            historyRequest.dispose();
        }
    }

    /**
     * bindViews must run first because every later step uses the bound views. setupMessagesList
     * creates the adapter that the scroll listener, the template click handler and the layout
     * listener read. initState reads the starting ids from OrderProvider.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_view, this, true);

        bindViews();
        setupInputFilters();
        setupIcons();
        setupTopBar();
        setupScrollStateListener();
        setupInputWatcher();
        setupMessagesList();
        setupTemplatesList();

        setupScrollListener();
        setupLayoutListener();
        setupSendButton();
        setupLocationButton();
        initState();
        setupMessagesButton();
    }

    /**
     * Swaps in the new list and notifies only what changed, so HISTORY paging keeps its scroll
     * position. Items are matched with equals. Example: old [A,B], composed [A,B',C] where B'
     * equals B with a new status, gives notifyItemChanged(1) and notifyItemInserted(2). Items that
     * disappear get no removal notice.
     */
    private void updateMessagesDiff(List<ChatMessage> newList) {
        // Read before setMessages so it can be compared with the list composed afterwards.
        List<ChatMessage> oldList = messagesAdapter.getItems(true);
        // The first fill has nothing to compare with, so the whole list is redrawn.
        if (oldList == null || oldList.isEmpty()) {
            messagesAdapter.setMessages(newList);
            messagesAdapter.notifyDataSetChanged();
            return;
        }

        messagesAdapter.setMessages(newList);
        List<ChatMessage> composed = messagesAdapter.getItems(true);
        if (composed == null || composed.isEmpty()) return;

        int size = composed.size();
        for (int i = 0; i < size; i++) {
            if (i < 0 || i >= composed.size()) continue;

            ChatMessage msg = composed.get(i);
            if (msg == null) continue;

            if (!oldList.contains(msg)) {
                messagesAdapter.notifyItemInserted(i);
            } else {
                int oldIndex = oldList.indexOf(msg);
                ChatMessage oldMsg = oldIndex >= 0 ? oldList.get(oldIndex) : null;
                // Among items that already exist, only a change of delivery status triggers a
                // redraw of that row.
                if (oldMsg != null && oldMsg.getStatus() != msg.getStatus()) {
                    messagesAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Polls the order's message timestamp, keeping only the latest value under backpressure. On
     * error it re-subscribes while listener.handleError returns true. Each emitted id goes to
     * updateReadState, and an error that ends the retries is logged. orderRequest holds it so it
     * can be restarted apart from the history poll.
     */
    private void subscribeOrderUpdates() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        orderRequest = orderProvider.pollMessageTimestamp(getIdForRequest())
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(this::handleSendFailure)
                .subscribe(messageId -> updateReadState(orderProvider, messageId), Logger2.getInstance()::logException);

        disposables.add(orderRequest);
    }

    /**
     * Horizontal quick-answer list. It starts fully transparent; showMessages and
     * handleScrollState make it visible only when the chat is empty and the keyboard is closed.
     */
    private void setupTemplatesList() {
        ChatAnswerAdapter answerAdapter = new ChatAnswerAdapter();
        answerAdapter.setAnswers(standardMessages);
        answerAdapter.setOnItemClickListener(this::onStandardMessageClick);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        if (!templatesDecorationAdded) {
            templatesDecorationAdded = true;
            SpaceItemDecoration itemDecoration = new SpaceItemDecoration(getContext(), R.dimen.normal_margin);
            templatesRecycler.addItemDecoration(itemDecoration);
        }
        templatesRecycler.setAlpha(0f);
        templatesRecycler.setLayoutManager(linearLayoutManager);
        templatesRecycler.setAdapter(answerAdapter);
        answerAdapter.notifyDataSetChanged();
    }

    /**
     * HISTORY paging trigger fed with the top visible item while scrolling up. Example with a
     * limit of 3: top ids 50, 48, 45 raise the counter 1, 2, 3. At 3 the counter resets, the
     * listener is told, and the page is reloaded. Ids of zero or below, such as the -1 of location
     * messages, are ignored.
     */
    private void loadMoreIfNeeded(ChatMessage message) {
        if (message == null || message.getId() <= 0 || workMode != WorkMode.HISTORY) return;

        if (oldestLoadedMessageId == 0) {
            historyLoadCounter = 1;
            oldestLoadedMessageId = message.getId();
        } else if (message.getId() < oldestLoadedMessageId) {
            oldestLoadedMessageId = message.getId();
            historyLoadCounter++;

            // Counts older top items, not fetched messages, so the reload fires after the user has
            // passed that many distinct older messages.
            if (historyLoadCounter == OrderProvider.getInstance().getMessagesLimit()) {
                historyLoadCounter = 0;
                if (listener != null) {
                    listener.onNeedMoreHistory();
                }
                loadMessagesFromServer();
            }
        }
    }

    /**
     * Keyboard assumed closed and panel hidden until the first layout and setDisplayState say
     * otherwise.
     */
    private void initState() {
        displayState = OrderAccelerationsView.DisplayState.HIDDEN;
        scrollState = ScrollState.STATE_CLOSED;
        lastScrollState = ScrollState.STATE_CLOSED;
        lastSeenMessageId = OrderProvider.getInstance().getLastMessageId();
        lastReadMessageId = OrderProvider.getInstance().getMaxDriverReadMessageId();
    }

    /**
     * The new-messages badge group and the top bar belong to the live chat only.
     */
    private void updateWorkModeViews() {
        findViewById(R.id.new_msg_group).setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
        topBar.setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
        if (messagesAdapter != null) {
            messagesAdapter.setViewMode(workMode);
        }
    }

    private void setupScrollStateListener() {
        scrollStateListener = this::handleScrollState;
    }

    /**
     * When the keyboard opens, the templates are hidden and, if the adapter's newest or first
     * visible message is the last item, the list jumps to the bottom so it is not covered. When
     * the keyboard closes on an empty chat, the templates come back.
     */
    private void handleScrollState(ScrollState state) {
        List<ChatMessage> items = messagesAdapter.getItems(true);
        if (state == ScrollState.STATE_OPENED) {
            templatesRecycler.setAlpha(0f);
            if (items != null && !items.isEmpty() && isLastMessageMatching(false)) {
                scrollToPosition(items.size() - 1);
            }
        } else if (state == ScrollState.STATE_CLOSED && (items == null || items.isEmpty())) {
            templatesRecycler.setAlpha(1f);
        }
    }

    private void setupInputWatcher() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits made while the panel is not VISIBLE, including setText calls from code,
                // leave pendingMessage and the send button untouched.
                if (displayState != OrderAccelerationsView.DisplayState.VISIBLE) {
                    return;
                }

                sendButton.setEnabled(!s.toString().isEmpty());

                // A fresh message, with a new random id, is built on every edit. Blank or
                // whitespace-only input yields null, which leaves send disabled.
                pendingMessage = buildTextMessage();
                sendButton.setEnabled(pendingMessage != null);
            }
        });
    }

    /**
     * Adds CommentInputFilter after the filters already set on the field, such as any length limit
     * from the layout, instead of replacing them.
     */
    private void setupInputFilters() {
        List<InputFilter> filterList = new ArrayList<>(Arrays.asList(messageInput.getFilters()));
        filterList.add(new CommentInputFilter());

        InputFilter[] arrayFilters = new InputFilter[filterList.size()];
        filterList.toArray(arrayFilters);
        messageInput.setFilters(arrayFilters);
    }

    /**
     * The adapter reports onTopItemChanged back to this view, which drives read and seen tracking.
     */
    private void setupMessagesList() {
        messagesAdapter = new ChatAdapter();
        messagesAdapter.setListener(this);
        layoutManager = new LinearLayoutManager(getContext());
        messagesRecycler.setLayoutManager(layoutManager);
        messagesRecycler.addItemDecoration(new ItemSelectionView(messagesAdapter));
        messagesRecycler.setAdapter(messagesAdapter);
        int decorationPadding = (int) getResources().getDimension(R.dimen.small_margin);
        ChatAdapter.ChatItemDecoration decoration = new ChatAdapter.ChatItemDecoration(decorationPadding, 0);
        messagesRecycler.addItemDecoration(decoration);
    }

    /**
     * The unread button starts hidden and empty; its click area is a separate messages_clickable
     * view.
     */
    private void setupMessagesButton() {
        messagesButton.setVisibility(GONE);
        messagesCountText.setText(null);
        ImageView messagesImg = findViewById(R.id.messages_img);
        messagesImg.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_chat_bottom, R.color.white));
        findViewById(R.id.messages_clickable).setOnClickListener(this::onMessagesButtonClick);
    }

    /**
     * The messages list starts INVISIBLE rather than GONE until showMessages runs. The send
     * progress is hidden through alpha, and the send paths toggle alpha between it and the send
     * button.
     */
    private void bindViews() {
        topBar = findViewById(R.id.top_bar_view);
        emptyText = findViewById(R.id.no_msg_text);
        backgroundImage = findViewById(R.id.msg_background);
        locationButton = findViewById(R.id.get_current_location);
        sendButton = findViewById(R.id.send_message);
        sendButton.setEnabled(false);
        messageInput = findViewById(R.id.message_txt);
        templatesRecycler = findViewById(R.id.answers_templates_recycler);
        messagesRecycler = findViewById(R.id.messages_recycler);
        messagesRecycler.setVisibility(INVISIBLE);
        messagesButton = findViewById(R.id.messages_button);
        messagesCountText = findViewById(R.id.messages_count);
        loadingProgress = findViewById(R.id.progress);
        loadingProgress.setVisibility(GONE);
        sendProgress = findViewById(R.id.send_message_progress);
        sendProgress.setAlpha(0f);

    }

    /**
     * Shows the message the user just sent before the server reload arrives. With no adapter list,
     * a new list holding only this message is set and showMessages hides the empty state.
     * Otherwise the message is added to the end of the adapter's list.
     */
    private void appendOwnMessage() {
        List<ChatMessage> items = messagesAdapter.getItems(false);
        if (items == null) {
            items = new ArrayList<>();
            items.add(pendingMessage);
            messagesAdapter.setMessages(items);
            messagesAdapter.notifyItemInserted(0);
            if (!items.isEmpty()) {
                showMessages(items);
            }
        } else {
            items.add(pendingMessage);
            messagesAdapter.setMessages(items);
            messagesAdapter.notifyItemInserted(messagesAdapter.getItemCount() - 1);
        }
    }

    /**
     * With fromEnd true, the second-to-last item is compared, because onMessageSent has just
     * appended the user's own message. With false, the last item is compared. Any exception, such
     * as asking for index -1 on a one-item list, is logged and gives false.
     */
    private boolean isLastMessageMatching(boolean fromEnd) {
        try {
            List<ChatMessage> items = messagesAdapter.getItems(true);
            if (items == null || items.isEmpty()) return false;

            ChatMessage last = fromEnd ? items.get(items.size() - 2) : items.get(items.size() - 1);
            ChatMessage newest = messagesAdapter.getNewestOrFirstVisible();

            boolean equals = last != null && newest != null && (last.getId() == newest.getId());
            return equals;
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
        }
        return false;
    }

    private void updateScrollState() {
        // A view much shorter than the screen means the keyboard is shown
        scrollState = (screenHeight - getHeight()) > keyboardThreshold
                ? ScrollState.STATE_OPENED
                : ScrollState.STATE_CLOSED;
        // The listener is told only on a change while the panel is VISIBLE. lastScrollState is
        // updated regardless, so a change that happens while hidden is not reported later.
        if (lastScrollState != scrollState && displayState == OrderAccelerationsView.DisplayState.VISIBLE) {
            scrollStateListener.onScrollStateChanged(scrollState);
        }
        lastScrollState = scrollState;
    }

    /**
     * The analytics event is logged only when a listener took the action.
     */
    private void onLocationButtonClick(View view) {
        if (listener != null) {
            listener.onCoordinatorAction(MapLayer.CHAT);
            openChatCoordinates();
        }
    }

    private void openChatCoordinates() {
        AnalyticsManager.getInstance().logEvent("on_chat_coord", new Bundle());
    }

    private void setupLocationButton() {
        locationButton.setOnClickListener(this::onLocationButtonClick);
    }

    /**
     * Works only while the list is visible. Each scroll refreshes the badge unless it was pinned
     * by the unread button; scrolling up, with negative dy, also checks whether an older page is
     * due.
     */
    private void setupScrollListener() {
        messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getVisibility() == VISIBLE) {

                    if (!unreadAnchorPinned) {
                        updateUnreadBadge();
                    }

                    if (dy < 0) {
                        loadMoreIfNeeded(messagesAdapter.getTopVisibleItem());
                    }
                }
            }
        });

    }

    private void scrollToPosition(int position) {
        messagesRecycler.scrollToPosition(position);
    }

    /**
     * One-shot listener. It waits for the first layout in which the adapter reports a message,
     * then removes itself. If that message is newer than lastSeenMessageId, it is recorded and
     * reported as delivered and read. Resetting the flag on removal lets the next showMessages arm
     * it again.
     */
    private void setupLayoutListener() {
        if (!scrollListenerAttached) {
            scrollListenerAttached = true;
            messagesRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ChatMessage message = messagesAdapter.getNewestOrFirstVisible();
                    if (message != null) {
                        messagesRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        scrollListenerAttached = false;
                        if (lastSeenMessageId < message.getId()) {
                            lastSeenMessageId = message.getId();
                            OrderProvider.getInstance().markMessageDelivered(message.getId());
                            OrderProvider.getInstance().markChatRead();
                        }
                    }
                }
            });
        }
    }

    /**
     * Templates fill the input only while the chat is empty. The resulting setText runs the text
     * watcher, which builds pendingMessage when the panel is visible.
     */
    private void onStandardMessageClick(int position) {
        List<ChatMessage> items = messagesAdapter.getItems(true);
        if ((items == null || items.isEmpty()) && position >= 0 && position < standardMessages.size()) {
            messageInput.setText(standardMessages.get(position));
        }
    }

    /**
     * Jumps to the last message and pins the badge hidden until the next attach or detach. It does
     * nothing outside STATE mode or when the list is empty.
     */
    private void onMessagesButtonClick(View view) {
        if (workMode != WorkMode.STATE) return;

        List<ChatMessage> items = messagesAdapter.getItems(true);
        if (items == null || items.isEmpty()) return;

        scrollToPosition(items.size() - 1);
        unreadAnchorPinned = true;

        messagesButton.setVisibility(GONE);
        messagesCountText.setText(null);
    }

    private void onSendClick(View view) {
        if (pendingMessage != null) {
            sendPendingMessage();
        }
    }

    /**
     * Swaps the send button for the progress and stops the history poll so it cannot redraw the
     * list mid-send. It also turns off read reporting until a list arrives. Offline, the poll
     * restarts without a spinner and the retry dialog opens. Online, a 500 ms timer runs before
     * the send on the io scheduler; the result goes to onMessageSent or onSendError.
     */
    private void sendPendingMessage() {
        if (pendingMessage != null) {
            autoScrollEnabled = false;
            sendButton.setAlpha(0f);
            sendButton.setEnabled(false);
            sendProgress.setAlpha(1f);
            cancelMessagesRequest();
            if (!internetAvailable) {
                loadChatMessages(false);
                showRetryDialog();
                return;
            }
            Disposable sendRequest = Completable.timer(500, TimeUnit.MILLISECONDS)
                    .andThen(OrderProvider.getInstance().sendChatMessageAsync(pendingMessage))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onMessageSent, this::onSendError);
            disposables.add(sendRequest);
        }
    }

    /**
     * Starts a message-list poll for the order and does nothing without one. It retries while the
     * listener handles the error, passes lists to onHistoryLoaded and gives a final error to
     * showSendError. historyRequest is overwritten, so cancelMessagesRequest reaches only the
     * newest stream, though every stream stays in disposables.
     */
    private void loadChatMessages(boolean showLoadingSpinner) {
        if (!hasOrder()) return;
        if (showLoadingSpinner) {
            loadingProgress.setVisibility(VISIBLE);
        }
        historyRequest = OrderProvider.getInstance()
                .pollChatMessages(getIdForRequest())
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(this::handleSendFailure)
                .subscribe(this::onHistoryLoaded, this::showSendError);
        disposables.add(historyRequest);
    }

    /**
     * One-shot page load with the spinner shown. Used by HISTORY mode and by the paging trigger.
     */
    private void loadMessagesFromServer() {
        if (hasOrder()) {
            loadingProgress.setVisibility(VISIBLE);
            Disposable request = OrderProvider.getInstance().loadMessagesAsync(getIdForRequest())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onHistoryPageLoaded, this::showSendError);
            disposables.add(request);
        }
    }

    /**
     * Only live mode turns read reporting back on here; the listener is told after the list is
     * drawn.
     */
    private void onHistoryPageLoaded(List<ChatMessage> messages) {
        if (workMode == WorkMode.STATE) {
            autoScrollEnabled = true;
        }
        showMessages(messages);
        if (listener != null) {
            listener.onMessagesShown();
        }
    }

    private void onHistoryLoaded(List<ChatMessage> messages) {
        autoScrollEnabled = true;
        showMessages(messages);
    }

    /**
     * Shows the retry dialog, logs the error and restores the button in STATE mode, then restarts
     * polling without a spinner.
     */
    private void onSendError(Throwable throwable) {
        showRetryDialog();
        showSendError(throwable);
        loadChatMessages(false);
    }

    private void notifyListenerRefresh() {
        if (listener != null) {
            listener.onRefreshRequested();
        }
    }

    /**
     * An empty list shows the empty state and keeps the old adapter contents; the templates appear
     * only if the keyboard is closed. HISTORY mode merges via updateMessagesDiff, while STATE
     * replaces the list and re-arms the seen-tracking layout listener. A pending scroll goes to
     * the last read message in STATE mode or to the last item in HISTORY mode.
     */
    private void showMessages(List<ChatMessage> messages) {
        loadingProgress.setVisibility(GONE);
        if (messages == null || messages.isEmpty()) {
            showEmptyState();
            if (lastScrollState == ScrollState.STATE_CLOSED) {
                templatesRecycler.setAlpha(1f);
            }
            return;
        }

        if (workMode == WorkMode.HISTORY) {
            updateMessagesDiff(messages);
        } else {
            messagesAdapter.setMessages(messages);
            messagesAdapter.notifyDataSetChanged();
            setupLayoutListener();
        }

        clearEmptyText();
        messagesRecycler.setVisibility(VISIBLE);
        templatesRecycler.setAlpha(0f);
        if (scrollToBottomPending) {
            scrollToBottomPending = false;
            if (workMode == WorkMode.STATE) {
                int pos = getFirstUnreadMessagePos();
                layoutManager.scrollToPositionWithOffset(pos, 0);
            } else {
                // Uses the size of the list just received, not the adapter's composed list.
                layoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
            }
        }
        updateUnreadBadge();
    }

    /**
     * Index of the message whose id equals lastReadMessageId, or 0 when it is absent, so the chat
     * then opens at the top. Example: ids [10, 11, 12] with lastRead 11 give 1.
     */
    private int getFirstUnreadMessagePos() {
        List<ChatMessage> items = messagesAdapter.getItems(true);
        if (items == null || items.isEmpty()) return 0;

        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (i < 0 || i >= items.size()) continue;
            ChatMessage msg = items.get(i);
            if (msg != null && msg.getId() == lastReadMessageId) return i;
        }

        return 0;
    }

    /**
     * True only for an empty live chat; callers use it to decide whether loadChatMessages shows
     * the spinner.
     */
    private boolean hasNoMessages() {
        List<ChatMessage> items = messagesAdapter.getItems(true);
        return workMode == WorkMode.STATE && (items == null || items.isEmpty());
    }

    /**
     * Retry predicate for the polls: true re-subscribes. With no listener there is no retry and
     * the error reaches the subscriber.
     */
    private boolean handleSendFailure(Throwable throwable) {
        return listener != null && listener.handleError(throwable);
    }

    /**
     * A crew without a photo string fetches one first; otherwise the stored photo is drawn.
     * Without a crew, a generic driver icon is shown only when driver photos are enabled.
     */
    private void updateTopBarDriver() {
        if (crew != null) {
            String photo = crew.getDriverPhoto();
            if (TextUtils.isEmpty(photo)) {
                loadDriverPhoto();
            } else {
                setDriverImage(crew);
            }
        } else {
            topBar.setDriverPhoto(CrewsManager.getInstance().isDriverPhotoEnabled() ? BitmapUtils.getTintedDrawable(R.drawable.ic_driver, R.color.secondary_text_color) : null);
            topBar.updateViews();
        }
    }

    private void loadDriverPhoto() {
        Disposable driverPhotoRequest = CrewsManager.getInstance().loadDriverPhoto(crew)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setDriverImage, Logger2.getInstance()::logException);
        disposables.add(driverPhotoRequest);
    }

    /**
     * A null photo or the literal "No photo" shows the generic icon. Otherwise the Base64 text is
     * decoded and cropped to a circle. If BitmapFactory cannot decode the bytes it returns null,
     * and the top bar keeps whatever photo it had.
     */
    private void setDriverImage(CrewInfo crew) {
        if (CrewsManager.getInstance().isDriverPhotoEnabled()) {
            if (crew.getDriverPhoto() == null || crew.getDriverPhoto().equals("No photo")) {
                topBar.setDriverPhoto(BitmapUtils.getTintedDrawable(R.drawable.ic_driver, R.color.secondary_text_color));
            } else {
                byte[] byteArray = Base64.decode(crew.getDriverPhoto(), Base64.DEFAULT);
                Bitmap driverImg = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                if (driverImg != null) {
                    driverImg = BitmapUtils.cropToCircle(driverImg);
                    topBar.setDriverPhoto(new BitmapDrawable(getResources(), driverImg));
                }
            }
        } else {
            topBar.setDriverPhoto(null);
        }
        topBar.updateViews();
    }

    /**
     * On detach in live mode, sends the last seen id to the server; the id it returns goes through
     * updateReadState.
     */
    private void saveLastReadMessage() {
        if (lastSeenMessageId > 0 && workMode == WorkMode.STATE) {
            OrderProvider orderProvider = OrderProvider.getInstance();
            Disposable set = orderProvider.sendOrderTimestampAsync(lastSeenMessageId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(messageId -> updateReadState(orderProvider, messageId), Logger2.getInstance()::logException);
            disposables.add(set);
        }
    }

    /**
     * Both fields are cleared so a later call to scheduleListenerCall starts fresh.
     */
    private void cancelListenerCall() {
        if (handler != null && scrollRunnable != null) {
            handler.removeCallbacks(scrollRunnable);
            handler = null;
            scrollRunnable = null;
        }
    }

    /**
     * Each button gets a state drawable tinted with two colors.
     */
    private void setupIcons() {
        locationButton.setImageDrawable(BitmapUtils.getTintedStateDrawable(R.drawable.ic_get_current_location, R.color.no_msg_text_color, R.color.attrs_divider_color));
        sendButton.setImageDrawable(BitmapUtils.getTintedStateDrawable(R.drawable.ic_send_message, R.color.accent, R.color.accent_darken));
    }

    /**
     * The count is taken now and shown 100 ms later, only in STATE mode and only when the list has
     * content to scroll. Every other case hides the badge at once.
     */
    private void updateUnreadBadge() {
        if (workMode == WorkMode.STATE) {
            int unreadCount = getUnreadCount();
            if (unreadCount > 0 && isScrollable()) {
                messagesButton.postDelayed(() -> showUnreadCount(unreadCount), 100);
                return;
            }
        }
        messagesButton.setVisibility(GONE);
        messagesCountText.setText(null);
    }

    private void showUnreadCount(int unreadCount) {
        messagesButton.setVisibility(VISIBLE);
        messagesCountText.setText(String.valueOf(unreadCount));
    }

    /**
     * Main refresh. It shows the empty state and schedules a listener refresh when no order is
     * set, or when the provider has no active order outside HISTORY mode. Otherwise it arms a
     * single scroll and tells the provider whether the live chat is visible. STATE restarts both
     * polls, with the spinner only for an empty chat; HISTORY does one page load. The top bar and
     * input are refreshed last.
     */
    @Override
    public void updateViews() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        if (!orderProvider.hasActiveOrder() && workMode != WorkMode.HISTORY || !hasOrder()) {
            showEmptyState();
            scheduleListenerCall();
        } else {
            scrollToBottomPending = true;
            orderProvider.setChatVisible(workMode == WorkMode.STATE);
            if (workMode == WorkMode.STATE) {
                cancelMessagesRequest();
                cancelOrderRequest();
                loadChatMessages(hasNoMessages());
                subscribeOrderUpdates();
            } else {
                loadMessagesFromServer();
            }
            updateTopBarTitle();
            updateTopBarDriver();
            fillInputFromPending();
        }
    }

    /**
     * True when the content is larger than the list's viewport along either axis.
     */
    public boolean isScrollable() {
        return messagesRecycler.computeHorizontalScrollRange() > messagesRecycler.getWidth()
                || messagesRecycler.computeVerticalScrollRange() > messagesRecycler.getHeight();
    }

    /**
     * Finds the message by id and reads its coordinates through the adapter. The text is split on
     * a comma with an optional space, so "12.5, 45.25" gives two numbers. Both must be non-zero
     * before the point is set as the specified and corrected location and the driver-location
     * layer is requested. The search stops at the first match, even if nothing is applied.
     */
    public void onCoordsOpened(long messageId) {
        List<ChatMessage> items = messagesAdapter.getItems(false);
        if (items == null || items.isEmpty()) return;

        for (ChatMessage m : items) {
            if (m == null || m.getId() != messageId) continue;

            if (listener != null) {
                String extractCoords = messagesAdapter.extractCoords(m);
                if (extractCoords == null || extractCoords.isEmpty()) return;

                String[] split = extractCoords.split(",\\s?");
                if (split.length == 2) {
                    double lat = NumberUtils.parseDouble(split[0]);
                    double lon = NumberUtils.parseDouble(split[1]);

                    if (lat != 0 && lon != 0) {
                        Location location = new Location("");
                        location.setLatitude(lat);
                        location.setLongitude(lon);
                        OrderProvider.getInstance().setSpecifiedLocation(location);
                        OrderProvider.getInstance().setCorrectedLocation(location);
                        listener.onCoordinatorAction(MapLayer.DRIVER_LOCATION);
                    }
                }
            }

            return;
        }
    }

    /**
     * Also the negative action of the retry dialog; the pending message is kept.
     */
    public void resetSendButton() {
        sendButton.setEnabled(true);
        sendProgress.setAlpha(0f);
        sendButton.setAlpha(1f);
    }

    /**
     * Cancels the delayed refresh from scheduleListenerCall and asks for one immediately.
     */
    private void onTopBarClick(View view) {
        if (listener != null) {
            cancelListenerCall();
            listener.onRefreshRequested();
        }
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonFlags(true, false);
        topBar.setBackgroundType(ThemeColor.WHITE);
        topBar.setBackBackgroundType(ThemeColor.WHITE);
        topBar.setCloseByTouching(false);
        topBar.setClickListener(this::onTopBarClick);
        topBar.setTitleSingleLine();
        topBar.updateViews();
    }

    /**
     * With a crew, the driver name and the car details are shown as two titles; without one, the
     * title is cleared.
     */
    private void updateTopBarTitle() {
        if (crew != null) {
            topBar.setTitles(crew.getDriverNameIfExists(), crew.getMarkModelNumber());
        } else {
            topBar.setTitle(null);
        }
        topBar.updateViews();
    }

    /**
     * The sent message is appended before polling restarts, so it appears at once. Clearing the
     * input runs the text watcher, and pendingMessage is then cleared explicitly as well. The
     * second-to-last check matches the item before the appended one, and the bottom is shown only
     * if that item was the adapter's newest. The corrected location that onCoordsOpened may have
     * set is cleared.
     */
    private void onMessageSent(boolean success) {
        appendOwnMessage();
        loadChatMessages(hasNoMessages());
        messageInput.setText(null);
        sendButton.setEnabled(true);
        pendingMessage = null;
        sendProgress.setAlpha(0f);
        sendButton.setAlpha(1f);
        List<ChatMessage> utils = messagesAdapter.getItems(true);
        if (utils != null && !utils.isEmpty() && isLastMessageMatching(true)) {
            scrollToPosition(utils.size() - 1);
        }
        OrderProvider.getInstance().setCorrectedLocation(null);
    }

    /**
     * Restores the text of a message that was not sent when the view is refreshed.
     */
    private void fillInputFromPending() {
        if (pendingMessage != null) {
            messageInput.setText(pendingMessage.getText());
        } else {
            messageInput.setText(null);
        }
    }

    /**
     * The list itself is left as it was; only the text and background appear.
     */
    private void showEmptyState() {
        emptyText.setText(R.string.chat_no_msg);
        emptyText.setVisibility(VISIBLE);
        backgroundImage.setVisibility(VISIBLE);
    }

    /**
     * Shared error handler for loads and sends. It logs the error and hides the spinner; the send
     * controls are restored only in STATE mode.
     */
    private void showSendError(Throwable throwable) {
        Logger2.getInstance().logException(throwable);
        loadingProgress.setVisibility(GONE);
        if (workMode == WorkMode.STATE) {
            sendButton.setEnabled(true);
            sendProgress.setAlpha(0f);
            sendButton.setAlpha(1f);
        }
    }

    private void setupSendButton() {
        sendButton.setOnClickListener(this::onSendClick);
    }

    /**
     * The host context must be an AppCompatActivity because of the cast. The dialog cannot be
     * dismissed by back or outside taps; retry resends the same pendingMessage, and cancel resets
     * the send button.
     */
    private void showRetryDialog() {
        new ConfirmDialog.AlertDialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.chat_msg_send_error_dialog_msg)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, this::onRetryClick)
                .setNegativeButton(R.string.app_cancel, this::resetSendButton)
                .setCancelable(false)
                .show(ConfirmDialog.AlertDialogBuilder.defaultOptions());
    }

    /**
     * Location messages carry id -1, which the paging check ignores. Example: 12.5, 45.25 becomes
     * "12.500000, 45.250000", and the split keeps the space before the longitude, giving
     * ###{"coords":[12.500000, 45.250000]}###. If the split does not give two parts, the plain
     * text is sent. The time uses the departure zone when one is known.
     */
    private ChatMessage buildLocationMessage(Location location) {
        if (location != null) {
            String coords = formatCoordinates(location);
            if (coords != null) {
                String[] split = coords.split(",");
                if (split.length == 2) {
                    // Coordinates are sent wrapped in a marker the chat recognises
                    coords = String.format("###{\"coords\":[%1$s,%2$s]}###",
                            split[0],
                            split[1]);
                }

                ChatMessage message = new ChatMessage(coords);
                message.setStatus(ChatMessage.Status.SENDING);
                message.setId(-1);
                message.setSenderType(ChatMessage.SenderType.CLIENT);
                message.setReceiverType(ChatMessage.SenderType.DRIVER);

                TaxophoneTimeZone zone = OrderProvider.getInstance().getDepartureTimezone();
                if (zone != null) {
                    message.setTime(DateUtils2.convertToZone(new Date(), zone));
                }
                return message;
            }
        }
        return null;
    }

    /**
     * Each value passes through NumberUtils.round with 6, then its fraction is padded with zeros
     * to six digits. Example: 12.5 becomes "12.500000". The pair is joined with ", ".
     */
    private String formatCoordinates(Location location) {
        if (location != null) {
            String lat = String.valueOf(NumberUtils.round(location.getLatitude(), 6));
            String lon = String.valueOf(NumberUtils.round(location.getLongitude(), 6));
            if (lat.contains(".")) {
                String latFormat = lat.substring(0, lat.indexOf("."));
                String numberAfterPoint = lat.substring(lat.indexOf(".") + 1);
                if (numberAfterPoint.length() < 6) {
                    numberAfterPoint += HtmlUtils.repeat("0", 6 - numberAfterPoint.length());
                }
                lat = latFormat + "." + numberAfterPoint;
            }
            if (lon.contains(".")) {
                String lonFormat = lon.substring(0, lon.indexOf("."));
                String numberAfterPoint = lon.substring(lon.indexOf(".") + 1);
                if (numberAfterPoint.length() < 6) {
                    numberAfterPoint += HtmlUtils.repeat("0", 6 - numberAfterPoint.length());
                }
                lon = lonFormat + "." + numberAfterPoint;
            }
            return lat + ", " + lon;
        }
        return null;
    }

    /**
     * True once either setCreatedOrder or setHistoryItem has supplied a non-null order.
     */
    private boolean hasOrder() {
        return createdOrder != null || historyItem != null;
    }

    /**
     * The live order wins over the history item; -1 when neither is set.
     */
    private long getIdForRequest() {
        if (createdOrder != null) {
            return createdOrder.getOrderId();
        }
        if (historyItem != null) {
            return historyItem.getOrderId();
        }
        return -1;
    }

    /**
     * Double-brace initialisation builds the list in an anonymous subclass; it is then wrapped so
     * callers cannot modify it.
     */
    private List<String> getStandardMessagesList() {
        return Collections.unmodifiableList(new ArrayList<String>() {
            {
                add(getResources().getString(R.string.chat_answer_hello));
                add(getResources().getString(R.string.chat_answer_where_you));
                add(getResources().getString(R.string.chat_answer_go));
            }
        });
    }

    /**
     * Trims the input and tags the message as SENDING from client to driver with a random
     * non-negative id. The send time uses the departure time zone when the provider has one.
     */
    private ChatMessage buildTextMessage() {
        if (messageInput.getText() != null && !messageInput.getText().toString().trim().isEmpty()) {
            ChatMessage message = new ChatMessage(messageInput.getText().toString().trim());
            message.setStatus(ChatMessage.Status.SENDING);
            message.setId(NumberUtils.randomInt(0, Integer.MAX_VALUE - 1));
            message.setSenderType(ChatMessage.SenderType.CLIENT);
            message.setReceiverType(ChatMessage.SenderType.DRIVER);

            TaxophoneTimeZone zone = OrderProvider.getInstance().getDepartureTimezone();
            if (zone != null) {
                message.setTime(DateUtils2.convertToZone(new Date(), zone));
            }
            return message;
        }
        return null;
    }

    public void onRetryClick() {
        sendPendingMessage();
    }

    /**
     * Marks the chat read only when the id reported by the server equals the one this view has
     * seen.
     */
    private void updateReadState(OrderProvider orderProvider, long messageId) {
        if (messageId == lastSeenMessageId) {
            orderProvider.markChatRead();
        }
    }

    @Override
    public void showMessage(int position) {

    }

    /**
     * Moves the read marker forward only, and only while read reporting is on. Example: with
     * lastRead 10, a top item 12 is reported; a later top item 11 is ignored.
     */
    private void markMessageRead(long messageId) {
        List<ChatMessage> items = messagesAdapter.getItems(true);
        if (items == null || items.isEmpty()) return;

        for (ChatMessage m : items) {
            if (m == null || m.getId() != messageId || m.getId() <= lastReadMessageId || !autoScrollEnabled) continue;

            lastReadMessageId = m.getId();
            OrderProvider.getInstance().markMessageRead(lastReadMessageId);
            return;
        }
    }

    /**
     * Adapter callback: a new top item may advance both the read marker and the seen marker.
     */
    @Override
    public void onTopItemChanged(long messageId) {
        markMessageRead(messageId);
        updateLastSeenMessage();
    }

    /**
     * Same rule as the layout listener: only a newer id is recorded and reported as delivered and
     * read.
     */
    private void updateLastSeenMessage() {
        List<ChatMessage> items = messagesAdapter.getItems(true);
        if (items == null || items.isEmpty()) return;

        ChatMessage newest = messagesAdapter.getNewestOrFirstVisible();
        if (newest != null && newest.getId() > lastSeenMessageId) {
            lastSeenMessageId = newest.getId();
            OrderProvider.getInstance().markMessageDelivered(newest.getId());
            OrderProvider.getInstance().markChatRead();
        }
    }

    public OrderAccelerationsView.DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Final cleanup. After it, subscriptions added by later loads are disposed at once.
     */
    public void clearDisposables() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Counts messages after the last seen one that are not from the client. Example: ids 5
     * (client), 6 (driver), 7 (driver) with lastSeen 5 give start 1 and a count of 2. A lastSeen
     * of zero or below, or no list, gives 0.
     */
    public int getUnreadCount() {
        List<ChatMessage> items = messagesAdapter.getItems(false);
        if (lastSeenMessageId <= 0 || items == null) return 0;

        int size = items.size();
        // Stays past the end when the last seen message is not in the list
        int start = size + 1;
        for (int i = 0; i < size; i++) {
            if (i < 0 || i >= items.size()) continue;

            ChatMessage msg = items.get(i);
            if (msg != null && msg.getId() == lastSeenMessageId) {
                start = i + 1;
                break;
            }
        }

        if (start < items.size()) {
            List<ChatMessage> subList = items.subList(start, items.size());
            List<ChatMessage> filtered = new ArrayList<>();
            if (!subList.isEmpty()) {
                for (ChatMessage m : subList) {
                    if (m == null || m.getSenderType() == ChatMessage.SenderType.CLIENT) {
                        continue;
                    }
                    filtered.add(m);
                }
            }

            return filtered.size();
        }

        return 0;
    }

    /**
     * Only the live chat restarts its timestamp poll and list poll when the screen comes back.
     */
    public void onScreenResumed() {
        if (workMode == WorkMode.STATE) {
            cancelOrderRequest();
            subscribeOrderUpdates();
            cancelMessagesRequest();
            loadChatMessages(false);
        }
    }

    /**
     * Registers keyboard detection on the whole view tree and clears the badge pin.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addLayoutListener();
        if (listener != null) {
            listener.onAttach();
        }
        unreadAnchorPinned = false;
    }

    private void addLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Removes keyboard detection, stops the timestamp poll, saves the last seen id, hides the
     * keyboard and stops the list poll before telling the listener. Subscriptions stay in
     * disposables until clearDisposables runs.
     */
    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        cancelOrderRequest();
        saveLastReadMessage();
        hideKeyboard(messageInput);
        cancelMessagesRequest();

        unreadAnchorPinned = false;

        if (listener != null) {
            listener.onDetach();
        }

        super.onDetachedFromWindow();
    }

    /**
     * A latitude or longitude of exactly zero is rejected. A valid fix replaces any typed
     * pendingMessage and is sent at once.
     */
    public void onLocationReceived(Location location) {
        if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
            pendingMessage = buildLocationMessage(location);
            if (pendingMessage != null) {
                sendPendingMessage();
            }
        }
    }

    /**
     * Switches the view to a live order and drops any history item.
     */
    public void setCreatedOrder(CreatedOrder createdOrder) {
        this.createdOrder = createdOrder;
        this.historyItem = null;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crew = crewInfo;
    }

    public void setDisplayState(OrderAccelerationsView.DisplayState displayState) {
        this.displayState = displayState;
    }

    /**
     * Switches the view to a past order and drops any live order.
     */
    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
        this.createdOrder = null;
    }

    public void setInternetAvailable(boolean internetAvailable) {
        this.internetAvailable = internetAvailable;
    }

    public void setListener(ChatViewListener listener) {
        this.listener = listener;
    }

    /**
     * Applies the mode to the badge group, the top bar and the adapter straight away.
     */
    public void setWorkMode(ChatView.WorkMode workMode) {
        this.workMode = workMode;
        updateWorkModeViews();
    }

    /**
     * Host callbacks. handleError's return value decides whether a failed poll is retried, and
     * onNeedMoreHistory fires when the paging threshold is reached.
     */
    public interface ChatViewListener {
        void onAttach();

        void onDetach();

        void onCoordinatorAction(MapLayer layer);

        void onNeedMoreHistory();

        boolean handleError(Throwable throwable);

        void onRefreshRequested();

        void onMessagesShown();
    }

    /**
     * Receives keyboard open or closed changes detected by updateScrollState.
     */
    public interface ScrollStateListener {
        void onScrollStateChanged(ScrollState scrollState);
    }

    /**
     * Keyboard state estimated from this view's height, not the list's scroll position.
     */
    enum ScrollState {
        STATE_OPENED,
        STATE_CLOSED
    }

    /**
     * STATE is the live chat with polling, unread badge and top bar; HISTORY shows a past order
     * with paged loading.
     */
    public enum WorkMode {
        STATE,
        HISTORY;
    }
}
