package xh;

import app.orders2.PaymentController;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The bonus offered for the order and the text that offers it.
 */
public final class BonusFormatter {

    private BonusFormatter() {
    }

    /** The bonus sum that can pay for the order. */
    public static double getBonusValue() {
        return PaymentController.getInstance().getBonusSum();
    }

    /**
     * The template of resId for the value; a whole value is shown without a fraction, so the
     * template's placeholder becomes %.0f for it and %.2f otherwise.
     */
    public static String formatBonus(int resId, double value) {
        String template = TaxophoneApplication.instance().getString(resId);
        return template.replace("%s", value == Math.rint(value) ? "%.0f" : "%.2f");
    }
}
