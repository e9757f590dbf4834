package ru.zenrenix.taxophone.provider.promotion_provider.models;

/**
 * The partner that brought the client with a link (the link's partner_id and partner_code); sent
 * with the orders made afterwards. Exists once such a link was opened.
 */
public class PartnerLink {

    private static PartnerLink instance;

    private final String partnerId;
    private final String partnerCode;

    protected PartnerLink(String partnerId, String partnerCode) {
        this.partnerId = partnerId;
        this.partnerCode = partnerCode;
    }

    public static synchronized void init(String partnerId, String partnerCode) {
        instance = new PartnerLink(partnerId, partnerCode);
    }

    public static synchronized PartnerLink getInstance() {
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPartnerCode() {
        return partnerCode;
    }
}
