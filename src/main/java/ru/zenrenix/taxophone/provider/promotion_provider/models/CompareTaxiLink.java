package ru.zenrenix.taxophone.provider.promotion_provider.models;

/**
 * A link from a taxi price comparison service, with the partner data sent with the order it
 * leads to. It is dropped once that order is made or the links are cleared.
 */
public class CompareTaxiLink {

    private static CompareTaxiLink instance;

    private final String partnerId;
    private final String partnerCode;

    private CompareTaxiLink(String partnerId, String partnerCode) {
        this.partnerId = partnerId;
        this.partnerCode = partnerCode;
    }

    public static synchronized void init(String partnerId, String partnerCode) {
        instance = new CompareTaxiLink(partnerId, partnerCode);
    }

    public static synchronized CompareTaxiLink getInstance() {
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPartnerCode() {
        return partnerCode;
    }
}
