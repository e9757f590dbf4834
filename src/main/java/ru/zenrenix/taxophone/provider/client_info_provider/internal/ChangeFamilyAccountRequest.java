package ru.zenrenix.taxophone.provider.client_info_provider.internal;

/**
 * The family account's options as the owner sets them on the family screen: which payment types
 * the members may use, which order events the owner is told of, and one bank card whose family
 * availability changes with this request.
 */
public class ChangeFamilyAccountRequest {
    private final int clientId;
    private final boolean useCashless;
    private final boolean useBonus;
    private final boolean useBankCard;
    private final boolean notifyCreateOrder;
    private final boolean notifyFinishOrder;
    private final String cardId;
    private final boolean familyAvailable;

    public ChangeFamilyAccountRequest(int clientId, boolean useCashless, boolean useBonus, boolean useBankCard,
                                      boolean notifyCreateOrder, boolean notifyFinishOrder, String cardId,
                                      boolean familyAvailable) {
        this.clientId = clientId;
        this.useCashless = useCashless;
        this.useBonus = useBonus;
        this.useBankCard = useBankCard;
        this.notifyCreateOrder = notifyCreateOrder;
        this.notifyFinishOrder = notifyFinishOrder;
        this.cardId = cardId;
        this.familyAvailable = familyAvailable;
    }

    public int getClientId() {
        return clientId;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public boolean isNotifyCreateOrder() {
        return notifyCreateOrder;
    }

    public boolean isNotifyFinishOrder() {
        return notifyFinishOrder;
    }

    public String getCardId() {
        return cardId;
    }

    public boolean isFamilyAvailable() {
        return familyAvailable;
    }
}
