/*
 * Decides what bonus sum ends up in the current payment options before payment.
 * applyBonusToOptions is the only public entry: it keeps the requested sum when isBonusApplicable
 * accepts it, recomputes it with calculateBonusSum when the client may use bonuses, and otherwise
 * turns bonus off. The limits come from the client-info singleton (bonus value, maximum, rounding
 * step) and from the preliminary cost for the selected crew type. Each helper re-reads these
 * singletons on every call, so the helpers share no state of their own.
 */
package app.orders2;

import app.order.OrderProvider;
import app.tracking.CrewTypesCache;

import clientinfo.ClientInfoManager;

import java.math.BigDecimal;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public abstract class BonusCalculator {
    /**
     * Accepts an amount only if the client allows bonuses, the amount is within the cap, and the
     * amount is a multiple of the rounding step. The cap is getBonusMax when useBonusMax is set
     * and getBonusValue otherwise, then lowered to the crew cost. Example: cap 300, cost 250, step
     * 50. Then 200 passes, 220 fails (remainder 20), and 260 fails (over 250).
     */
    private static boolean isBonusApplicable(double bonusAmount) {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client == null) return false;
        
        boolean bonusAvailable = client.useBonus();
        
        double maxBonus = client.useBonusMax() ? client.getBonusMax() : client.getBonusValue();
        OrderPreliminaryInfo preliminary = OrderProvider.getInstance().getPreliminaryInfo();
        if (preliminary != null) {
            maxBonus = Math.min(maxBonus, preliminary.getCostForCrewGroup(CrewTypesCache.getInstance().getSelectedCrewType()).getCost());
        }
        
        BigDecimal rounding = BigDecimal.valueOf(client.getBonusSumRounding());
        if (!bonusAvailable) return false;
        if (bonusAmount > maxBonus) return false;
        
        boolean hasRounding = rounding.doubleValue() > 0;
        if (hasRounding) {
            // BigDecimal.valueOf goes through the decimal text of each double, so 0.3 remainder
            // 0.1 gives exactly 0, where the double % operator would not.
            BigDecimal divisor = BigDecimal.valueOf(bonusAmount).remainder(rounding);
            return divisor.doubleValue() == 0;
        }
        
        return true;
    }
    
    /**
     * Yields the smaller of the client's bonus value and maximum, or 0 with no client. Callers
     * take a minimum with this value, so 0 forces a zero bonus.
     */
    private static double getMaxBonusLimit() {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client == null) return 0;
        return Math.min(client.getBonusValue(), client.getBonusMaxValue());
    }
    
    /**
     * A step of 0 or less means no rounding; with no client the step is 1.
     */
    private static double getBonusRounding() {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client == null) return 1;
        return client.getBonusSumRounding();
    }
    
    /**
     * Caps the bonus at the smaller of the crew cost and the bonus limit, then rounds down to a
     * multiple of the step. Example: cost 480, limit 500, step 100 gives cap 480, remainder 80,
     * result 400. With a step of 0 or less the cap is returned unchanged.
     */
    private static double calculateRoundedBonus() {
        double costLimit = getCrewCostLimit();
        double maxBonus = getMaxBonusLimit();
        
        maxBonus = Math.min(costLimit, maxBonus);
        
        BigDecimal total = BigDecimal.valueOf(maxBonus);
        BigDecimal rounding = BigDecimal.valueOf(getBonusRounding());
        
        BigDecimal result = (rounding.doubleValue() > 0)
            ? total.subtract(total.remainder(rounding))
            : BigDecimal.valueOf(total.doubleValue());
        
        return result.doubleValue();
    }
    
    /**
     * Returns 0 when there is no preliminary info or no crew type is selected. Because callers
     * take a minimum with this value, that blocks any bonus.
     */
    private static double getCrewCostLimit() {
        if (OrderProvider.getInstance().getPreliminaryInfo() == null) return 0;
        
        OrderPreliminaryInfo preliminary = OrderProvider.getInstance().getPreliminaryInfo();
        CrewType crew = CrewTypesCache.getInstance().getSelectedCrewType();
        
        if (preliminary != null && crew != null) {
            return preliminary.getCostForCrewGroup(crew).getCost();
        }
        return 0;
    }
    
    /**
     * Returns 0 when the client or payment options are missing or the client may not use bonuses.
     * Otherwise it returns the largest allowed sum: the rounded cap when the client has a positive
     * step, else the unrounded cap. The requested amount only matters for the early exit below.
     */
    private static double calculateBonusSum() {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        PaymentOptions payment = PaymentController.getInstance().getPaymentOptions();
        if (client == null || payment == null) return 0;
        if (!client.useBonus()) return 0;
        
        boolean bonusEnabled = payment.useBonus();
        double bonusAmount = payment.getBonusSum();
        // Exits only when the flag is off and the sum is not positive; either one alone continues.
        if (!bonusEnabled && bonusAmount <= 0) return 0;
        
        double limit = getCrewCostLimit();
        double maxLimit = getMaxBonusLimit();
        BigDecimal capped = BigDecimal.valueOf(Math.min(limit, maxLimit));
        
        BigDecimal rounding = BigDecimal.valueOf(client.getBonusSumRounding());
        double rounded = rounding.doubleValue() > 0
            ? calculateRoundedBonus()
            : capped.doubleValue();
        
        // The int literal 0 becomes 0.0 in this double expression, so a -0.0 result comes back as
        // 0.0.
        return rounded == 0 ? 0 : rounded;
    }
    
    /**
     * Does nothing while the payment controller reports a payment in progress, or when there are
     * no options.
     */
    public static void applyBonusToOptions() {
        boolean inProgress = PaymentController.getInstance().isInProgress();
        if (inProgress) return;
        
        PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        if (options == null) return;
        
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        double bonus = options.getBonusSum();
        boolean shouldUseBonus = options.useBonus();
        
        boolean applies = shouldUseBonus && bonus > 0 && isBonusApplicable(bonus);
        if (applies) {
            // Writes the same accepted sum back unchanged.
            options.setBonusSum(bonus);
            return;
        }
        
        boolean clientBonusAvailable = client != null && client.useBonus();
        if (clientBonusAvailable) {
            // If the client allows bonuses but the flag is off or the sum is not positive, the
            // options are left as they are.
            if (shouldUseBonus && bonus > 0) {
                double calculated = calculateBonusSum();
                options.setBonusSum(calculated);
            }
            return;
        }
        
        // Reached only when there is no client or the client may not use bonuses, so both the flag
        // and the sum are cleared.
        options.setUseBonus(false);
        options.setBonusSum(0);
    }
}
