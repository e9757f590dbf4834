package parser;

import phone.mask.DefaultPhoneSlots;
import phone.mask.PhoneSlot;

/**
 * Turns a mask pattern into slots: each '_' is a digit to enter, any other character stands as
 * it is ("+7 (___) ___-__-__").
 */
public class PhoneSlotParser {

    public PhoneSlot[] parse(CharSequence pattern) {
        PhoneSlot[] slots = new PhoneSlot[pattern.length()];
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            slots[i] = c == '_' ? DefaultPhoneSlots.createDigitSlot() : DefaultPhoneSlots.createLiteralSlot(c);
        }
        return slots;
    }
}
