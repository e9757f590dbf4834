/*
 * Inflates a layout chosen by the caller and fills its container with a list of image views.
 * Callers set the layout resource, call inflateCustomView, and supply images before setupViews.
 * setupViews copies the images only once both the container and a non-empty list exist.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;

import base.BaseView;

public class MarkerWithCustomView extends BaseView {

    private ViewGroup customViewContainer;
    /**
     * Raw list, cast to ImageView when used. It starts empty, so setupViews does nothing until
     * images are set.
     */
    private List imageViews = new ArrayList();

    private int rootViewLayoutRes;

    public MarkerWithCustomView(Context context) {
        super(context);
    }

    @Override
    public void setupViews() {
        if (customViewContainer != null && imageViews != null && !imageViews.isEmpty()) {
            // Clearing first means a repeated setupViews replaces the images instead of adding
            // them again.
            customViewContainer.removeAllViews();
            for (ImageView view : (List<ImageView>) imageViews) {
                customViewContainer.addView(view);
            }
        }
    }

    public void setRootViewLayoutResource(int layoutResId) {
        rootViewLayoutRes = layoutResId;
    }

    public void inflateCustomView() {
        LayoutInflater.from(getContext()).inflate(rootViewLayoutRes, this, true);
        customViewContainer = findViewById(R.id.marker_with_custom_view_container);
    }

    public void setImageViewDrawable(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }
}
