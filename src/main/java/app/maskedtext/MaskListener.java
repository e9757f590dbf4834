/*
 * Declares a check of a phone against a mask and a callback when the mask changes.
 */
package app.maskedtext;

import phone.watcher.InputFormatter;

public interface MaskListener {
   boolean matches(String phone, String mask);

    void onMaskChanged(InputFormatter formatter, String text);
}
