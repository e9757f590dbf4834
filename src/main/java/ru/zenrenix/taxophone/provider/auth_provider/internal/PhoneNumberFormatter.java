/*
 * Helpers that clean and measure phone number text during authorization. Prefix and length rules
 * come from AuthManager: the country prefix from transformKey(getStoredFor()), and the digit count
 * from the number of '#' in getDeviceId().
 */
package ru.zenrenix.taxophone.provider.auth_provider.internal;

import android.text.TextUtils;

import auth.AuthManager;

public class PhoneNumberFormatter {

    public static final CharSequence UNDERSCORE = "_";
    public static final CharSequence HASH = "#";

    /**
     * Keeps only digits and '+'. For example, "+7 (900) 123-45-67" becomes "+79001234567". Null or
     * empty input is returned unchanged.
     */
    public String stripNonPhoneChars(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        return input.replaceAll("[^0-9+]", "");
    }

    /**
     * Cuts everything from the first "(" and keeps the "(" itself. For example, "+7 (900) 12"
     * becomes "+7 (". Null or empty input gives "".
     */
    public String trimAfterParenthesis(String input) {
        if (!TextUtils.isEmpty(input)) {
            return input.replaceAll("\\(.*", "\\(");
        }
        return "";
    }

    public String addCountryPrefix(String newPhoneNumber) {
        if (newPhoneNumber != null && !newPhoneNumber.isEmpty()) {
            AuthManager manager = AuthManager.getInstance();
            String storedFor = manager.getStoredFor();
            String countryPrefix = manager.transformKey(storedFor);
            String deviceId = manager.getDeviceId();

            if (countryPrefix != null && !countryPrefix.isEmpty()
                    && deviceId != null && !deviceId.isEmpty()
                    && !newPhoneNumber.startsWith(countryPrefix)
                    && manager.getStoredInt(newPhoneNumber) == 0) {

                // The prefix replaces the first character. For example, with prefix "+7",
                // "89001234567" becomes "+79001234567".
                newPhoneNumber = String.format("%1$s%2$s", countryPrefix, newPhoneNumber.substring(1));
            }
        }
        return newPhoneNumber;
    }

    /**
     * With 10 '#' in the device id, "8 (900) 123-45-67" gives "89001234567", and the last 10
     * digits "9001234567" are kept. With no '#', every digit is kept.
     */
    public String getLastDigits(String macAddress) {
        String rawDigits = macAddress.replaceAll("[\\D]+", "");
        if (TextUtils.isEmpty(rawDigits)) {
            return "";
        }

        AuthManager manager = AuthManager.getInstance();
        String deviceId = manager.getDeviceId();
        int phoneNumberLen = countHashes(deviceId);

        if (phoneNumberLen > 0 && rawDigits.length() > phoneNumberLen) {
            rawDigits = rawDigits.substring(rawDigits.length() - phoneNumberLen);
        }

        return rawDigits;
    }

    private int countHashes(String phoneNumberMask) {
        if (TextUtils.isEmpty(phoneNumberMask)) {
            return 0;
        }
        String result = phoneNumberMask.replace(HASH, "");
        return phoneNumberMask.length() - result.length();
    }

    /**
     * Mask "+7 (###) ###-##-##" counts 11 (the 7 plus ten '#'). Phone "+7 900" has 4 digits, so 7
     * are missing. The result never goes below 0.
     */
    public int countMissingDigits(String phone, String mask) {
        String hashChar = HASH.toString();
        if (mask == null || mask.isEmpty() || hashChar.isEmpty()) {
            return 0;
        }

        int maskDigits = mask.replaceAll("[^0-9" + hashChar + "]", "").length();
        int phoneDigits = phone.replaceAll("[^0-9]", "").length();

        return (maskDigits > phoneDigits) ? (maskDigits - phoneDigits) : 0;
    }
}
