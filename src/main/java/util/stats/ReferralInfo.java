package util.stats;

/**
 * The referral code the app was opened with (from the invitation link), for the order analytics
 * and the order's referral field. It counts until it has been reported once.
 */
public class ReferralInfo {

    private final String code;
    private final boolean enabled;

    public ReferralInfo(String code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }

    public String getCode() {
        return code;
    }

    public boolean hasCode() {
        return enabled && code != null && !code.isEmpty();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
