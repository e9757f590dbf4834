/*
 * Empty abstract fragment layer that adds only a kept no-argument constructor.
 */
package ru.zenrenix.taxophone.view.fragments.base;

import androidx.annotation.Keep;

public abstract class NestedFragmentsFragment extends KeyboardControlFragment {
    @Keep
    public NestedFragmentsFragment() {}
}
