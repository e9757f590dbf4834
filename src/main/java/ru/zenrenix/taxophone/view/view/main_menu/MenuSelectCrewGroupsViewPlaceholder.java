/*
 * Finds every leaf view tagged "placeholder" inside the inflated placeholders container and starts
 * a colour pulse on each one's gradient background. updatePlaceholders keeps the object returned
 * for each pulse, and a new call drops the objects kept by the previous call.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import base.BaseView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

/**
 * В этом классе производится поиск и анимирование плейсхолдер-вью
 */

public class MenuSelectCrewGroupsViewPlaceholder extends BaseView {

    private List<Object> placeholders = new ArrayList<>();

    public MenuSelectCrewGroupsViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void updateView() {
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_placeholder_view, this, true);
    }

    /**
     * Depth-first walk in which nested groups are searched but never matched themselves; only
     * non-group children whose tag's string form is exactly "placeholder" are collected.
     */
    private List<View> findPlaceholders(ViewGroup v) {
        List<View> result = new ArrayList<>();
        for (int i = 0, childCount = v.getChildCount(); i < childCount; i++) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                result.addAll(findPlaceholders((ViewGroup) child));
            } else {
                if (child != null) {
                    Object tag = child.getTag();
                    if (tag != null && tag.toString().equals("placeholder")) {
                        result.add(child);
                    }
                }
            }
        }
        return result;
    }

    public void updatePlaceholders() {
        placeholders.clear();
        // The layout must contain this id, since findPlaceholders reads the child count of the
        // container it is given.
        ViewGroup placeholdersContainer = findViewById(R.id.placeholders_container);
        List<View> placeholderViews = findPlaceholders(placeholdersContainer);

        if (!placeholderViews.isEmpty()) {
            for (View placeholder : placeholderViews) {
                placeholders.add(ViewAnimUtils.startColorPulse(getContext(), ViewAnimUtils.getGradientBackground(placeholder), R.color.placeholder_color));
            }
        }
    }
}
