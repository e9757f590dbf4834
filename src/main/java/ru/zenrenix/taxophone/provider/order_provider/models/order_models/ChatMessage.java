/*
 * Models one chat message between client and driver, filled by Gson from id, sender and receiver
 * types, text and time. It adds a local delivery status that the server never sends. A message
 * built from text alone keeps NO_ID until setId assigns a server id. Identity for equals and
 * hashCode rests on the id alone. LOCATION_MSG_DETECT is a regex for spotting coordinates embedded
 * in message text.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Keep
public class ChatMessage {

    public static final long NO_ID = 0L;

    /**
     * Matches a "###{"coords":[...]}###" block. Group 1 captures the bracket contents, which may
     * hold only digits, commas, dots, whitespace and minus signs.
     */
    public static final String LOCATION_MSG_DETECT = "###\\{\"coords\":\\[([\\d,.\\s-]*)\\]\\}###";

    @Keep
    public enum Status {
        DELIVERED,
        READ,
        SENDING,
        ERROR
    }

    @Keep
    public enum SenderType {
        /**
         * Gson maps the lowercase JSON strings "client" and "driver" onto these constants.
         */
        @SerializedName("client")
        CLIENT,
        @SerializedName("driver")
        DRIVER
    }

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("sender_type")
    private SenderType senderType;

    @Expose
    @SerializedName("receiver_type")
    private SenderType receiverType;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("time")
    private String time;

    // Не приходит с сервера
    private Status status;

    /**
     * Used for a locally composed message. Sender, receiver, time and status stay null until their
     * setters run.
     */
    public ChatMessage(String text) {
        this.id = NO_ID;
        this.text = text;
    }

    public ChatMessage(long id, SenderType senderType, SenderType receiverType, String text, String time, Status status) {
        this.id = id;
        this.senderType = senderType;
        this.receiverType = receiverType;
        this.text = text;
        this.time = time;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public SenderType getReceiverType() {
        return receiverType;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * text must be non-null here, because trim is called on it directly. Only surrounding
     * whitespace is stripped, and the stored field keeps it.
     */
    public String getText() {
        return text.trim();
    }

    public String getTime() {
        return time;
    }

    /**
     * A null status returns false, so a message deserialized without a status counts as read.
     */
    public boolean isUnread() {
        return status != null && status != Status.READ;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setReceiverType(SenderType receiverType) {
        this.receiverType = receiverType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Equality rests only on id, so all messages still holding NO_ID are equal to each other;
     * hashCode is derived from id to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ChatMessage chatMessage = (ChatMessage) o;

        return getId() == chatMessage.getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its upper and lower halves. For example, id
        // 0x100000001 gives 1 ^ 1 = 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + id +
                ", senderType=" + senderType +
                ", receiverType=" + receiverType +
                ", text='" + text + '\'' +
                ", time='" + time + '\'' +
                ", status=" + status +
                '}';
    }
}
