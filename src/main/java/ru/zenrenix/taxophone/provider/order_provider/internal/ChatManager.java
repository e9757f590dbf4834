/*
 * Keeps chat state per order in memory, keyed by order id and service key: the last loaded message
 * list, the id the client has read up to, and which chats are on screen. loadMessages replaces the
 * cached list, and the last id and time, the unread check and the read and delivered marks all
 * work on that list. Before any load they see an empty list. Server calls go through check(),
 * which turns transport, HTTP and non-zero-code failures into exceptions. No method is
 * synchronized and the maps are plain HashMaps.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.ApiClient;
import api.ApiErrorException;
import app.order.OrderProvider;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/**
 * The chat between the client and the driver of an order, through the server
 * (getChatMessagesByOrder: data.messages [ChatMessage]; sendChatMessageByOrder {order_id, text};
 * setReadChatMessageId {order_id, message_id}), and what the client has seen of it, per order.
 */
public class ChatManager {

    /**
     * Delay and period in milliseconds for whoever schedules polling; this class does not read
     * them.
     */
    public static final long POLL_DELAY = 0L;
    public static final long POLL_PERIOD = 5000L;
    /**
     * Sent as the limit on every load and returned by getMessagesLimit.
     */
    private static final int MESSAGES_LIMIT = 100;

    private final Map<String, List<ChatMessage>> messages = new HashMap<>();
    private final Map<String, Long> lastReadIds = new HashMap<>();
    private final Set<String> openChats = new HashSet<>();

    private static String key(long orderId, String vtmKey) {
        // Example: order 42 of service "abc" gives "42_abc"; a null service key gives "42_null".
        return orderId + "_" + vtmKey;
    }

    private static JsonObject check(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("chat request failed");
        }
        // The body must carry a numeric code field, where 0 means success.
        int code = response.body().get("code").getAsInt();
        if (code != 0) {
            if (ApiErrorException.isApiError(code)) {
                throw new ApiErrorException();
            }
            throw new IOException("chat request failed with code " + code);
        }
        return response.body();
    }

    /** The order's messages, oldest first; they are kept to tell what is new. */
    public List<ChatMessage> loadMessages(String token, String vtmKey, long orderId) throws IOException {
        Map<String, String> params = ApiClient.tokenParams(token);
        params.put("order_id", String.valueOf(orderId));
        params.put("limit", String.valueOf(MESSAGES_LIMIT));
        JsonObject body = check(ApiClient.getInstance().get(TaxophoneApiParamsKeeper.getChatMessagesByOrderRequest(), params));
        List<ChatMessage> list = new Gson().fromJson(body.getAsJsonObject("data").get("messages"),
                new TypeToken<List<ChatMessage>>() {
                }.getType());
        // A missing messages field makes Gson return null, which is replaced so the cache always
        // holds a list.
        if (list == null) {
            list = new ArrayList<>();
        }
        // The new list replaces the old one; statuses set by markMessageRead on the old objects
        // are not carried over.
        messages.put(key(orderId, vtmKey), list);
        return list;
    }

    public Boolean sendMessage(String token, String vtmKey, ChatMessage message, long orderId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("text", message.getText());
        check(ApiClient.getInstance().post(TaxophoneApiParamsKeeper.sendChatMessageByOrderRequest(),
                ApiClient.tokenParams(token), body));
        // The status changes only after check succeeds; the sent message is not added to the
        // cached list.
        message.setStatus(ChatMessage.Status.DELIVERED);
        return Boolean.TRUE;
    }

    /** Tells the server the client has read up to the message; returns that message's id. */
    public Long sendMessageWithTimestamp(String token, String vtmKey, long orderId, long messageId) throws ApiErrorException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("message_id", messageId);
        // Only ApiErrorException reaches the caller; any other failure returns 0 and leaves the
        // last-read id unchanged.
        try {
            check(ApiClient.getInstance().post(TaxophoneApiParamsKeeper.setReadChatMessageIdRequest(),
                    ApiClient.tokenParams(token), body));
        } catch (ApiErrorException e) {
            throw e;
        } catch (IOException e) {
            return 0L;
        }
        // Stored directly, even when lower than the current value, whereas markMessageRead only
        // moves it forward.
        lastReadIds.put(key(orderId, vtmKey), messageId);
        return messageId;
    }

    private List<ChatMessage> cached(long orderId, String vtmKey) {
        List<ChatMessage> list = messages.get(key(orderId, vtmKey));
        return list != null ? list : new ArrayList<>();
    }

    public long getLastMessageId(long orderId, String vtmKey) {
        List<ChatMessage> list = cached(orderId, vtmKey);
        // The last element is taken as the newest, since the list is oldest first; NO_ID when
        // nothing is loaded.
        return list.isEmpty() ? ChatMessage.NO_ID : list.get(list.size() - 1).getId();
    }

    /** The time of the last message, as the server wrote it (yyyyMMddHHmmss), or 0. */
    public long getLastMessageTime(long orderId, String vtmKey) {
        List<ChatMessage> list = cached(orderId, vtmKey);
        if (list.isEmpty() || list.get(list.size() - 1).getTime() == null) {
            return 0L;
        }
        try {
            // A fourteen-digit time string parses to a long with the same digits; a time
            // containing separators gives 0.
            return Long.parseLong(list.get(list.size() - 1).getTime());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public void markMessageRead(long messageId, long orderId, String vtmKey) {
        for (ChatMessage message : cached(orderId, vtmKey)) {
            // Every cached message up to the id becomes READ, whoever sent it.
            if (message.getId() <= messageId) {
                message.setStatus(ChatMessage.Status.READ);
            }
        }
        Long last = lastReadIds.get(key(orderId, vtmKey));
        // The last-read id only moves forward: with 7 stored, marking 5 keeps 7.
        if (last == null || last < messageId) {
            lastReadIds.put(key(orderId, vtmKey), messageId);
        }
    }

    public void markMessageDelivered(long messageId, long orderId, String vtmKey) {
        for (ChatMessage message : cached(orderId, vtmKey)) {
            // A message already READ is never moved back to DELIVERED.
            if (message.getId() == messageId && message.getStatus() != ChatMessage.Status.READ) {
                message.setStatus(ChatMessage.Status.DELIVERED);
            }
        }
    }

    /** The driver has written since the client last read the chat, and it is not open now. */
    public boolean hasUnreadMessages(long orderId, String vtmKey) {
        if (openChats.contains(key(orderId, vtmKey))) {
            return false;
        }
        Long lastRead = lastReadIds.get(key(orderId, vtmKey));
        for (ChatMessage message : cached(orderId, vtmKey)) {
            // Only the driver's messages count; with no last-read id stored, any driver message
            // counts as unread.
            if (message.getSenderType() == ChatMessage.SenderType.DRIVER
                    && (lastRead == null || message.getId() > lastRead)) {
                return true;
            }
        }
        return false;
    }

    public void markChatRead(long orderId, String vtmKey) {
        // With nothing loaded, NO_ID is recorded as the read mark.
        markMessageRead(getLastMessageId(orderId, vtmKey), orderId, vtmKey);
    }

    public void setChatVisible(long orderId, String vtmKey, boolean visible) {
        if (visible) {
            markChatOpened(orderId, vtmKey);
        } else {
            markChatClosed(orderId, vtmKey);
        }
    }

    public void markChatOpened(long orderId, String vtmKey) {
        // The key is added first so hasUnreadMessages stays false while the chat is open; marking
        // it read also moves the last-read id, so after closing only newer driver messages count.
        openChats.add(key(orderId, vtmKey));
        markChatRead(orderId, vtmKey);
    }

    public void markChatClosed(long orderId, String vtmKey) {
        openChats.remove(key(orderId, vtmKey));
    }

    /** The active order has a driver the client may write to. */
    public boolean canChat() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        // Depends only on the active order, not on any order id used by the other methods.
        return order != null && order.isCanChat();
    }

    public int getMessagesLimit() {
        return MESSAGES_LIMIT;
    }
}
