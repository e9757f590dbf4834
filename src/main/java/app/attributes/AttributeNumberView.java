/*
 * A numeric attribute row: the constructor inflates the layout and gives the minus and plus
 * controls state-tinted icons built from accent and accent_darken. Tapping the name label moves
 * focus to number_value and then, 250 ms later, calls showKeyboard on the row.
 */
package app.attributes;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

public class AttributeNumberView extends BaseView {

    public AttributeNumberView(Context context) {
        super(context);
        initViews();
    }

    @Override
    public void onInitContent() {

    }

    private void initViews() {

        LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_attribute_number, this, true);

        findViewById(R.id.value_minus).setBackground(BitmapUtils.getTintedStateDrawable(R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken));
        findViewById(R.id.value_plus).setBackground(BitmapUtils.getTintedStateDrawable(R.drawable.ic_add_value, R.color.accent, R.color.accent_darken));

        findViewById(R.id.attr_name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNameClicked(v);
            }
        });

    }

    /**
     * Static helper that the delayed Runnable calls with the captured self reference; it only
     * delegates to showKeyboard.
     */
    private static void showKeyboardOn(final AttributeNumberView attributeLayout) {
        attributeLayout.showKeyboard();
    }

    private void onNameClicked(View v) {
        findViewById(R.id.number_value).requestFocus();
        final AttributeNumberView self = this;
        // new Handler() binds to the calling thread's Looper, and click callbacks arrive on the UI
        // thread, so the delayed call runs there after focus has already moved.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboardOn(self);
            }
        }, 250);
    }
}
