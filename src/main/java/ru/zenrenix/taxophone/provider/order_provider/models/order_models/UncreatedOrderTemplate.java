/*
 * Keeps one shared, lazily created template of the last order draft with its crew type,
 * requirements and payment choices, so a new order can be prefilled from it. Callers reach it
 * through getInstance and fill it with setters that each return the same object, so calls can be
 * chained. destroy only clears the shared reference: the next getInstance builds an empty
 * template, while code still holding the old object keeps its values.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The last order put together, kept so that the next one can start from it: the draft, its crew
 * type and requirements, and how it was paid.
 */
public class UncreatedOrderTemplate {

    /**
     * Null until the first getInstance, and null again after destroy.
     */
    private static UncreatedOrderTemplate instance;

    private UncreatedOrder order;
    private CrewType crewType;
    private List selectedRequirements;
    private String paymentType;
    private String selectedCardId;
    private boolean useBonus;

    public static UncreatedOrderTemplate getInstance() {
        if (instance == null) {
            instance = new UncreatedOrderTemplate();
        }
        return instance;
    }

    /** Forgets the template. */
    public void destroy() {
        instance = null;
    }

    public UncreatedOrder getOrder() {
        return order;
    }

    public UncreatedOrderTemplate setOrder(UncreatedOrder order) {
        this.order = order;
        return this;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public UncreatedOrderTemplate setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return this;
    }

    public List getSelectedRequirements() {
        return selectedRequirements;
    }

    public UncreatedOrderTemplate setSelectedRequirements(List selectedRequirements) {
        // Stored as given, not copied, so later changes to the caller's list show here too.
        this.selectedRequirements = selectedRequirements;
        return this;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public UncreatedOrderTemplate setPaymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public UncreatedOrderTemplate setSelectedCardId(String selectedCardId) {
        this.selectedCardId = selectedCardId;
        return this;
    }

    public boolean useBonus() {
        return useBonus;
    }

    /**
     * False on a fresh template until this is called.
     */
    public UncreatedOrderTemplate setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        return this;
    }
}
