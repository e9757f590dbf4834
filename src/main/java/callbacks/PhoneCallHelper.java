package callbacks;

import android.text.TextUtils;

import company.TaxiCompanyProvider;

/**
 * Whether the service can be called: only when it has a phone number.
 */
public final class PhoneCallHelper {

    private PhoneCallHelper() {
    }

    public static boolean isCallSupported() {
        return !TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPhone());
    }
}
