/*
 * Declares a separate inject method for each presenter, adapter, view, geocoder and API client
 * handled through this interface, giving each target type its own named entry point. Every method
 * takes the target object and returns nothing, so any effect lands on the object passed in. Method
 * names mostly follow the target's class name, but not always: injectNewsPresenter takes
 * NewsPresenter2, and injectEmergencyRequired takes a RequirementsAttrsView.
 */
package app.ui.injection;

import app.about.AboutPresenter;
import app.renvilor.RenviLorDetailPresenter;
import app.auth.AuthPresenter2;
import app.geocode.YandexGeocoder;
import app.guides.GuidesPresenter;
import app.injectors.BundleInfoView;
import app.injectors.RequirementsAttrsView;
import app.language.LanguagePresenter;
import app.mainmenu.PrivacyPolicyPresenter;
import app.mainmenu2.AddCardPresenter;
import app.menu.SettingsPresenter;
import app.news.NewsActionsAdapter;
import app.news.NewsPresenter2;
import app.profile.ProfilePresenter;
import app.referral.ReferralSharePresenter;
import agreement.AgreementPresenter2;
import account.delete.AccountDeletePresenter2;
import app.balance.AccountHistoryPresenter;
import family.payments.FamilyPaymentsPresenter;
import favorite.address.FavoriteAddressPresenter;
import feedback.ChatLinksPresenter;
import app.funds.filling.PaymentPresenter;
import geo.allalin.AllaLinGeocoder;
import imageviewer.ImageViewerPresenter;
import orders.OrdersPresenter;
import ordershistory.OrdersHistoryPresenter;
import tariffs.BradaDexPresenter;
import api.ApiClient;
import api.CardApiClient;

import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter2;

public interface ViewsInjector {
    void injectOrdersPresenter(OrdersPresenter ordersPresenter);

    /**
     * Takes the YandexGeocoder from app.geocode; the YandexApiProvider in app.geocode2 goes
     * through GeocodeInjector instead.
     */
    void injectYandexGeocoder(YandexGeocoder yandexGeocoderGeocoder);

    void injectBalanceDetailAdapter(BalanceDetailAdapter balanceDetailAdapter);

    void injectAddCardPresenter(AddCardPresenter addCardPresenter);

    void injectNewsPresenter(NewsPresenter2 newsPresenter2);

    /**
     * Takes the FinishOrderChoiceAdapter from the view.adapters package. injectOrderChoiceAdapter
     * takes a class with the same simple name from the orders_history adapters package, so callers
     * must pick the method that matches the adapter's package.
     */
    void injectViewOrderChoiceAdapter(ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter finishOrderChoiceAdapter);

    void injectAgreementPresenter(AgreementPresenter2 agreementPresenter2);

    void injectAboutPresenter(AboutPresenter aboutPresenter);

    void injectReferralSharePresenter(ReferralSharePresenter referralSharePresenter);


    void injectPaymentPresenter(PaymentPresenter paymentPresenter);

    void injectRenviLorDetailPresenter(RenviLorDetailPresenter renviLorDetailPresenter);

    void injectFamilyPaymentsPresenter(FamilyPaymentsPresenter familyPaymentsPresenter);

    void injectNewsActionsAdapter(NewsActionsAdapter newsActionsAdapter);

    void injectAccountDeletePresenter(AccountDeletePresenter2 accountDeletePresenter2);

    void injectLanguagePresenter(LanguagePresenter languagePresenter);

    void injectAuthPresenter(AuthPresenter2 authPresenter2);

    void injectImageViewerPresenter(ImageViewerPresenter imageViewerPresenter);

    /**
     * ApiClient and CardApiClient are separate types, and each has its own method here.
     */
    void injectApiClient(ApiClient apiClient);

    void injectOrderChoiceAdapter(FinishOrderChoiceAdapter finishOrderChoiceAdapter);

    void injectOrdersHistoryPresenter(OrdersHistoryPresenter ordersHistoryPresenter);

    void injectCardApiClient(CardApiClient cardApiClient);

    void injectChatLinksPresenter(ChatLinksPresenter chatLinksPresenter);

    void injectBradaDexPresenter(BradaDexPresenter bradaDexPresenter);

    void injectAccountHistoryPresenter(AccountHistoryPresenter accountHistoryPresenter);

    void injectFavoriteAddressPresenter(FavoriteAddressPresenter favoriteAddressPresenter);

    void injectAllaLinGeocoder(AllaLinGeocoder allaLinGeocoder);

    void injectBundleInfoView(BundleInfoView bundleInfoView);

    /**
     * RequirementsAttrsView is also accepted by injectEmergencyRequired. Two methods with the same
     * single parameter type cannot be overloads, so their names must differ.
     */
    void injectRequirementsAttrsView(RequirementsAttrsView requirementsAttrsView);

    void injectProfilePresenter(ProfilePresenter profilePresenter);

    void injectGuidesPresenter(GuidesPresenter guidesPresenter);


    void injectSettingsPresenter(SettingsPresenter settingsPresenter);


    void injectPrivacyPolicyPresenter(PrivacyPolicyPresenter privacyPolicyPresenter);

    void injectRequirementsAdapter2(RequirementsAdapter2 requirementsAdapter2);

    /**
     * Second method for RequirementsAttrsView, alongside injectRequirementsAttrsView.
     */
    void injectEmergencyRequired(RequirementsAttrsView requirementsAttrsView);

}
