package parse;

import phone.mask.DefaultPhoneSlots;
import phone.mask.PhoneSlot;

/**
 * Reads a phone mask such as "+7 (___) ___-__-__": each underscore is a digit slot, every other
 * character a fixed one.
 */
public class PhoneSlotParser {

    public PhoneSlot[] parse(String mask) {
        PhoneSlot[] slots = new PhoneSlot[mask.length()];
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            slots[i] = c == '_' ? DefaultPhoneSlots.createDigitSlot() : DefaultPhoneSlots.createLiteralSlot(c);
        }
        return slots;
    }
}
