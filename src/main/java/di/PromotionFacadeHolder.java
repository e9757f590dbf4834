package di;

import app.promotion.PromotionFacade;

/**
 * Hands the app's PromotionFacade to the component.
 */
public class PromotionFacadeHolder {

    public PromotionFacade providePromotionFacade() {
        return PromotionFacade.getInstance();
    }
}
