package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The client's feedback on a finished order: rating, comment, the answers given and the photos
 * sent.
 */
@Keep
public class Feedback implements Serializable {

    /** An answer to one feedback question (a requirement of the crew group). */
    @Keep
    public static class Attributes implements Serializable {
        @SerializedName("id")
        private int id;
        @SerializedName("bool_value")
        private boolean boolValue;

        public int getId() {
            return id;
        }

        public boolean getBoolValue() {
            return boolValue;
        }
    }

    /** A photo sent with the feedback, by its number; available once the server holds it. */
    @Keep
    public static class Photos implements Serializable {
        @SerializedName("number")
        private int number;
        @SerializedName("available")
        private boolean available;

        public int getNumber() {
            return number;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    @SerializedName("rating")
    private int rating;
    @SerializedName("text")
    private String comment;
    @SerializedName("attribute_values")
    private List<Attributes> attributes;
    @SerializedName("photos")
    private List<Photos> photos;

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public List<Attributes> getAttributes() {
        return attributes;
    }

    public List<Photos> getPhotos() {
        return photos;
    }
}
