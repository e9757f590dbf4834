/*
 * A list-style attribute row: the constructor inflates its layout into itself and sets the arrow
 * image from a drawable resource, with no click handling of its own.
 */
package app.attributes;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

public class AttributeListView extends BaseView {

    public AttributeListView(Context context) {
        super(context);
        initArrow();
    }

    @Override
    protected void onInitContent() {
    }

    private void initArrow() {

        // Inflating with a root and attachToRoot true returns that root, so findViewById searches
        // the layout just attached.
        ImageView arrowView = (ImageView) LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_attribute_list, this, true)
                .findViewById(R.id.layout_attr_arrow);

        arrowView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more));

    }
}
