package agreement;

import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;

/**
 * Static setters that inject the presenter and view into an AgreementActivity's fields.
 */
public abstract class AgreementInjector {

    public static void setPresenter(AgreementActivity activity, AgreementPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(AgreementActivity activity, AgreementScreen view) {
        activity.view = view;
    }
}
