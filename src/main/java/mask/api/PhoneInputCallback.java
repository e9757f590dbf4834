package mask.api;

import mask.watcher.PhoneInputState;

/**
 * Hooks of the phone field: onValidate may accept a text as typed (true) instead of masking it;
 * onPhoneChanged gets each resulting text.
 */
public interface PhoneInputCallback {
    boolean onValidate(String old, String actual);

    void onPhoneChanged(PhoneInputState phoneInputState, String phone);
}
