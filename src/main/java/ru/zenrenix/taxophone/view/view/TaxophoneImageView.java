/*
 * An image view that remembers a string key set through setImage, without changing the image
 * itself. isImage compares a key with it ignoring case and returns false while no key is set.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class TaxophoneImageView extends AppCompatImageView {

    @Nullable
    private String imageKey;

    public TaxophoneImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isImage(String key) {
        return imageKey != null && imageKey.equalsIgnoreCase(key);
    }

    public void setImage(String imageKey) {
        this.imageKey = imageKey;
    }
}
