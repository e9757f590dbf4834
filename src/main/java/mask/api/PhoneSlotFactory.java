package mask.api;

import app.maskedtext.MaskedText;

import phone.mask.PhoneSlot;

/**
 * Makes an empty phone mask from a slot layout for each new text.
 */
public class PhoneSlotFactory {

    private final PhoneSlot[] slots;

    private PhoneSlotFactory(PhoneSlot[] slots) {
        this.slots = slots;
    }

    public static PhoneSlotFactory create(PhoneSlot[] slots) {
        return new PhoneSlotFactory(slots);
    }

    public MaskedText newMask() {
        return MaskedText.fromSlots(slots);
    }
}
