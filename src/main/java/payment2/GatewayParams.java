package payment2;

/**
 * The gateway that tokenizes Google Pay cards for the payment gate (Google Pay's
 * tokenizationSpecification parameters).
 */
public class GatewayParams {

    private final String gateway;
    private final String gatewayMerchantId;
    private final String publicKey;

    public GatewayParams(String gateway, String gatewayMerchantId, String publicKey) {
        this.gateway = gateway;
        this.gatewayMerchantId = gatewayMerchantId;
        this.publicKey = publicKey;
    }

    public String getGateway() {
        return gateway;
    }

    public String getGatewayMerchantId() {
        return gatewayMerchantId;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
