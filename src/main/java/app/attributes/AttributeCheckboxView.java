/*
 * A row view that inflates its checkbox layout into itself and forwards taps on the layout's root
 * to image_view, so tapping anywhere on the row acts like tapping the image.
 */
package app.attributes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;

import base.BaseView;

public class AttributeCheckboxView extends BaseView {

    public AttributeCheckboxView(Context context) {
        super(context);
        initLayout();
    }

    @Override
    protected void onInitContent() {

    }

    private void initLayout() {

        LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_attribute_checkbox, this, true);
        findViewById(R.id.root).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRootClicked(v);
            }
        });

    }

    /**
     * performClick runs whatever click listener image_view has, as if it had been tapped directly.
     */
    private void onRootClicked(View v) {
       findViewById(R.id.image_view).performClick();
    }
}
