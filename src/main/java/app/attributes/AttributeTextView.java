/*
 * A text attribute row: the constructor inflates its layout and makes a tap on the name label
 * focus attr_text and, 250 ms later, call showKeyboard on the row.
 */
package app.attributes;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;

import base.BaseView;

public class AttributeTextView extends BaseView {

    public AttributeTextView(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void onInitContent() {

    }

    private void initViews() {

        LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_attribute_text, this, true);

        findViewById(R.id.attr_name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNameClicked(v);
            }
        });


    }

    private static void showKeyboardOn(final AttributeTextView attributeLayout) {
        attributeLayout.showKeyboard();
    }

    private void onNameClicked(View v) {
        // requestFocus runs before the Runnable is posted, so attr_text already holds focus when
        // the delayed keyboard call fires.
        findViewById(R.id.attr_text).requestFocus();
        final AttributeTextView self = this;
        // The Handler takes the Looper of the UI thread that delivers the click, so the Runnable
        // runs on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboardOn(self);
            }
        }, 250);
    }

}
