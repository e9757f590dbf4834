package schedule;

import java.util.Date;

import app.customization.CustomizationCache;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;

/**
 * When the selected taxi service takes orders, as far as its customization tells: its
 * "work_status" is the state it reports now, and a service that reports none never stops.
 */
public class BusinessHours {

    private static final BusinessHours instance = new BusinessHours();

    public static BusinessHours getInstance() {
        return instance;
    }

    public boolean isAroundTheClock() {
        return CustomizationCache.getInstance().getCustomization() != null
                && CustomizationCache.getInstance().getString("work_status") == null;
    }

    public boolean isAvailableToday() {
        return isOpenAt(new Date());
    }

    /** The service reports only its current state, so any moment reads the same. */
    public boolean isOpenAt(Date date) {
        Customization customization = CustomizationCache.getInstance().getCustomization();
        return customization != null && customization.getWorkStatus() == Customization.WorkStatus.Ok;
    }
}
