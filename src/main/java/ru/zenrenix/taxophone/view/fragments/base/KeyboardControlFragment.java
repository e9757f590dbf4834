/*
 * Empty abstract Fragment base; @Keep stops shrinkers from removing its no-argument constructor.
 */
package ru.zenrenix.taxophone.view.fragments.base;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

public abstract class KeyboardControlFragment extends Fragment {
    @Keep
    public KeyboardControlFragment() {}
}
