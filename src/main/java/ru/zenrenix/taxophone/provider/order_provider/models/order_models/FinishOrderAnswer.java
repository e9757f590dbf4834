package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

/**
 * One of the fixed answers a client may pick when rating a finished order, by its title's string
 * resource.
 */
@Keep
public class FinishOrderAnswer {

    private final int title;
    private boolean selected;

    public FinishOrderAnswer(int title) {
        this.title = title;
    }

    public int getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Answers are the same when their titles are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof FinishOrderAnswer && ((FinishOrderAnswer) o).title == title;
    }

    @Override
    public int hashCode() {
        return title;
    }
}
