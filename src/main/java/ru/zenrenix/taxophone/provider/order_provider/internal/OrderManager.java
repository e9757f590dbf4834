/*
 * Builds JSON request bodies for the taxi order API and sends them through ApiClient with the
 * access token from AuthManager, reading the numeric code field of most replies to decide between
 * a result and an exception. Order creation passes an UncreatedOrder through a fixed chain of
 * apply steps that copy referral, crew, phone, payment, bonus, validation and auction settings
 * from shared singletons into an OrderForCreatingRequest, then serializes it and appends
 * requirement values. Order updates serialize the UpdatedOrder held by OrderProvider and attach a
 * requirements array whose per-type encoding depends on whether the crew group comparator matches.
 * Requirements from RequirementsRepository are paired with the order's RequirementState entries
 * through isTheSameRequirement. Acceleration sums are kept in AppPrefs under keys built from order
 * and client ids.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import app.cancel.CancelReasonsRepository;

import app.order.OrderProvider;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.SneakyThrows;

import app.orders2.PaymentController;

import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import ru.zenrenix.taxophone.provider.promotion_provider.models.PartnerLink;
import ru.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.format.NumberUtils;
import app.format.DateUtils2;
import analytics.AnalyticsManager;
import app.orders.AppSettings;
import app.prefs.AppPrefs;
import app.promotion.PromotionFacade;
import app.promostore.PromoPreferences;
import auth.AuthManager;
import app.logging.Logger2;
import tellato.VtmSelector;
import app.tracking.CrewTypesCache;
import requirements.RequirementsRepository;
import util.stats.ReferralInfo;
import clientinfo.ClientInfoManager;
import api.ApiClient;

/**
 * Holds no instance state besides a key prefix; every shared value is read from singletons such as
 * OrderProvider, PaymentController, CrewTypesCache and RequirementsRepository at call time, so
 * each result depends on what those hold when the method runs.
 */
public class OrderManager {

    /**
     * Prefix for AppPrefs acceleration keys; buildAccelerationKey appends the order id and then
     * the client id with no separator, so order "12" and client "5" give current_acceleration125.
     */
    private static final String CURRENT_ACCELERATION_KEY = "current_acceleration";

    /**
     * Casts the element to JsonObject, adds the array from buildRequirementStatesJson under
     * arrayKey, and returns that same object changed in place. When the builder returns null the
     * object comes back unchanged; a null element gives null. buildUpdatedOrderJson uses it when
     * there is no requirement list to encode.
     */
    public static JsonObject addRequirementsArray(JsonElement jsonElement, String arrayKey) {
        if (jsonElement != null) {
            JsonObject json = (JsonObject) jsonElement;
            JsonArray requirements = buildRequirementStatesJson();
            if (requirements != null) {
                json.add(arrayKey, requirements);
            }
            return  json;
        } else {
            return null;
        }
    }

    /**
     * Produces one entry for each requirement state of OrderProvider's updated order that also
     * appears in the repository's global list, each holding its id and the NULL_VALUE marker in
     * the field for its type. Returns null at every early exit: no global list, no requirements,
     * no updated order, no states, no matches, or no entry with a usable type.
     */
    private static JsonArray buildRequirementStatesJson() {
        ListRequirements listRequirements = RequirementsRepository.getInstance().getListRequirements();
        if (listRequirements == null) {
            return null;
        }

        List<Requirement> requirements = listRequirements.getRequirements();
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        UpdatedOrder order = OrderProvider.getInstance().getUpdatedOrder();
        if (order == null) {
            return null;
        }

        List<RequirementState> states = order.getRequirementsStates();
        if (states == null || states.isEmpty()) {
            return null;
        }

        List<Requirement> preparedRequirements = new ArrayList<>();

        for (RequirementState state : states) {
            // Оставляем только те комфорты, которые есть в общем списке,
            // остальные не отсылаем
            for (Requirement requirement : requirements) {
                // The break stops at the first match, so each state contributes at most one entry
                // even when the global list has several matching requirements.
                if (state.isTheSameRequirement(requirement)) {
                    Requirement comfort = new Requirement(requirement);
                    preparedRequirements.add(comfort);
                    break;
                }
            }
        }

        if(preparedRequirements.isEmpty()){
            return null;
        }

        JsonArray resJs = new JsonArray();
        // The same NULL_VALUE marker goes into every entry built here; no actual requirement value
        // is sent by this method.
        final String nullValue = CreateOrderBundleRequest.NULL_VALUE;

        for (Requirement comfort : preparedRequirements) {

            // An entry without a value type is skipped here and the loop goes on, whereas
            // buildRequirementsJsonArray gives up on the whole list in that case.
            Requirement.Value typeValue = comfort.getValue();
            if (typeValue == null || typeValue.getValueType() == null) {
                continue;
            }

            JsonObject requirement = new JsonObject();
            requirement.addProperty("id", comfort.getRequirementId());

            // DATE, DATE_TIME and any other type reach default and are skipped, so only BOOL, STR
            // and the number-like types are sent; NUM, NUM_LIST and ENUM all share the num_value
            // field.
            switch (typeValue.getValueType()) {
                case BOOL:
                    requirement.addProperty("bool_value", nullValue);
                    break;
                case NUM:
                case NUM_LIST:
                case ENUM:
                    requirement.addProperty("num_value", nullValue);
                    break;
                case STR:
                    requirement.addProperty("str_value", nullValue);
                    break;
                default:
                    continue;
            }

            resJs.add(requirement);
        }

        // A list whose entries were all skipped yields null instead of an empty array, so
        // addRequirementsArray does not attach an empty array.
        if (resJs.size() > 0) {
            return resJs;
        } else {
            return null;
        }
    }

    /**
     * True when OrderProvider allows editing the crew type or the order; buildUpdatedOrderJson
     * uses it to decide whether the UpdatedOrder is rebuilt and whether nulls are serialized.
     */
    private boolean isOrderFieldsEditable() {
        return OrderProvider.getInstance().canEditCrewType() || OrderProvider.getInstance().canEditOrder();
    }

    /**
     * True only while an active order exists and its state is in
     * CreatedOrder.userCanUseChatStates(); with no active order it is false.
     */
    private boolean isChatAvailable() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            return CreatedOrder.userCanUseChatStates().contains(order.getState());
        } else {
            return false;
        }
    }

    /**
     * Requirements for the crew type currently selected in CrewTypesCache, as returned by
     * getCrewRequirements with both flags false; buildCreateOrderJson sends them under
     * attribute_values.
     */
    public static List getAvailableRequirements() {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        return RequirementsRepository.getInstance().getCrewRequirements(crewType, false, false);
    }

    /**
     * The body always carries order_id and cancel_order_penalty_sum. A reason with a positive id
     * adds order_cancel_reason_id; otherwise a non-empty custom text adds client_comment. A reason
     * with id 0 and empty text, or no reason, adds neither field.
     */
    private JsonObject buildCancelOrderJson(CreatedOrder order, double canceOrderPenaltySum) {
        try {
            JsonObject param = new JsonObject();
            OrderCancelReason reason = order.getOrderCancelReason();

            param.addProperty("order_id", order.getOrderId());
            param.addProperty("cancel_order_penalty_sum", canceOrderPenaltySum);

            if (reason != null) {
                if (reason.getId() > 0) {
                    param.addProperty("order_cancel_reason_id", reason.getId());
                } else if (!TextUtils.isEmpty(reason.getCustomReason())) {
                    param.addProperty("client_comment", reason.getCustomReason());
                }
            }

            return param;
        } catch (JsonSyntaxException e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Body holding only order_id, used by notifyDriver and connectToDriver.
     */
    private JsonObject buildOrderIdJson(long orderId) {
        try {
            JsonObject param = new JsonObject();
            param.addProperty("order_id", orderId);
            return param;
        } catch (JsonSyntaxException e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }

    /**
     * ensureAddressesNotEmpty runs before the request object is built from the order; the apply
     * steps that follow each set their own fields of that object and return it, and the result is
     * serialized only after the last one.
     */
    private JsonObject buildCreateOrderJson(UncreatedOrder unreatedOrder) {
        ensureAddressesNotEmpty(unreatedOrder);
        OrderForCreatingRequest creatingOrder = new OrderForCreatingRequest(unreatedOrder);

        // Реферальная программа
        creatingOrder = applyReferralSettings(creatingOrder);

        // Экипаж
        creatingOrder = applyCyvaBex(unreatedOrder, creatingOrder);

        // Номер для прозвона
        creatingOrder = applyPhoneToDial(creatingOrder);

        // Хранимые карты
        creatingOrder = applyPaymentSettings(creatingOrder);

        // Оплата баллами
        creatingOrder = applyBonusSettings(creatingOrder);

        // Валидация
        creatingOrder = applyCustomValidation(creatingOrder);

        // Аукцион
        creatingOrder = applyAuctionSettings(creatingOrder);

        // Plain Gson serializes the request with its default rules, and the text is parsed back
        // into a tree so the attribute_values array can be appended; with isChanged and
        // isDefaultValue both false, each requirement is written with its current value.
        Gson gson = new Gson();
        String orderJson = gson.toJson(creatingOrder);

        try {
            JsonElement json = JsonParser.parseString(orderJson);

            if (json != null) {
                return addRequirementsToJson(json, getAvailableRequirements(), "attribute_values",
                        null, false, false);
            } else {
                return null;
            }
        } catch (JsonParseException e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Same body as buildOrderIdJson, but the id is taken from a CreatedOrder; confirmOrder uses
     * it.
     */
    private JsonObject buildCreatedOrderIdJson(CreatedOrder order) {
        try {
            JsonObject param = new JsonObject();
            param.addProperty("order_id", order.getOrderId());
            return param;
        } catch (JsonSyntaxException e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Аналитические события
     */
    private void notifyBonusActiveMain() {
        // Called from applyBonusSettings when PaymentController reports bonus activation from
        // main; logs a custom event together with the map-opened event.
        AnalyticsManager.getInstance().trackCustomEvent("on_bonus_active_main", new Bundle());
        AnalyticsManager.getInstance().trackMapOpened();
    }

    private void notifyBonusActivePayments() {
        // Payments counterpart of the event above, sent with the profile-opened event.
        AnalyticsManager.getInstance().trackCustomEvent("on_bonus_active_payments", new Bundle());
        AnalyticsManager.getInstance().trackProfileOpened();
    }

    private void notifyPenaltyOrderCancel() {
        // Called by cancelOrder only after a successful cancel with a positive penalty.
        AnalyticsManager.getInstance().trackCustomEvent("on_penalty_order_cancel", new Bundle());
    }

    // ----------------------------------------------------------------
    // Подготовка данных заказа
    // ----------------------------------------------------------------
    private void ensureAddressesNotEmpty(UncreatedOrder uncreatedOrder) {
        // When the order has no addresses, an empty-titled address with source "map" is stored as
        // the departure address through OrderProvider, not on the passed object directly; a null
        // order is ignored.
        if (uncreatedOrder == null) {
            return;
        }
        List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
        if (addresses == null || addresses.size() == 0) {
            SuggestedAddress emptyAddress = new SuggestedAddress("");
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(emptyAddress, "map");
            OrderProvider.getInstance().setDepartureAddress(addressBeforeCreating);
        }
    }

    /**
     * Marks the request as an auction in one of two ways. If PaymentController already has an
     * auction order with a positive cost, that cost is sent. Otherwise, when OrderProvider is in
     * auction mode and both the selected crew type and the client allow auctions, the preliminary
     * cost for that crew type becomes the auction cost. Example: isAuctionOrder true with cost 450
     * sends auction true and cost 450; the same with cost 0 falls through to the second path. If
     * neither applies the request is left unchanged.
     */
    private OrderForCreatingRequest applyAuctionSettings(OrderForCreatingRequest creatingOrder) {
        OrderProvider orderProvider = OrderProvider.getInstance();
        PaymentController paymentController = PaymentController.getInstance();
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        double auctionCost = PaymentController.getInstance().getAuctionCost();

        if (paymentController.isAuctionOrder() && auctionCost > 0) {
            // Стоимость аукциона уже задана
            creatingOrder.setAuction(true);
            creatingOrder.setAuctionCost(auctionCost);
        } else if (orderProvider.isAuctionMode() && crewType != null && crewType.canUseAuctionOrders() &&
                clientInfo != null && clientInfo.canUseAuctionOrders()) {
            // Иначе берем стоимость из предварительного расчета
            OrderPreliminaryInfo prelimInfo = orderProvider.getPreliminaryInfo();
            // The client and crew type checks repeat the outer condition; the only new requirement
            // on this path is a non-null preliminary info.
            if (prelimInfo != null && clientInfo.canUseAuctionOrders() &&
                    crewType.canUseAuctionOrders()) {
                auctionCost = prelimInfo.getCostForCrewGroup(crewType).getCost();
                creatingOrder.setAuction(true);
                creatingOrder.setAuctionCost(auctionCost);
            }
        }

        return creatingOrder;
    }

    /**
     * Acts only when PaymentOptions has useBonus. A zero bonus sum only sets the client-use-bonus
     * flag; a positive sum is sent capped at the order sum. Example: bonus 300 with preliminary
     * cost 250 and no auction sends 250, while bonus 100 sends 100. A negative sum sets neither
     * field, but the analytics event below still fires.
     */
    private OrderForCreatingRequest applyBonusSettings(OrderForCreatingRequest creatingOrder) {
        PaymentController paymentController = PaymentController.getInstance();
        PaymentOptions paymentOptions = paymentController.getPaymentOptions();
        double bonusSum = paymentOptions.getBonusSum();

        if (paymentOptions.useBonus()) {
            if (paymentOptions.getBonusSum() == 0) {
                creatingOrder.setClientUseBonus(true);
            } else if (paymentOptions.getBonusSum() > 0) {
                double auctionCost = PaymentController.getInstance().getAuctionCost();
                boolean isAuctionOrder = PaymentController.getInstance().isAuctionOrder();
                boolean isAuctionAvailable = OrderProvider.getInstance().isAuctionAvailable();
                // Сумма бонусов не больше стоимости заказа
                double orderSum;
                // The auction cost replaces the preliminary cost as the cap only when it is
                // positive and an auction order or an available auction applies; with auction cost
                // 400, preliminary cost 350 and bonus 500, the bonus sum sent is 400.
                if ((isAuctionOrder || isAuctionAvailable) && auctionCost > 0) {
                    orderSum = auctionCost;
                } else {
                    orderSum = creatingOrder.getPreliminaryCost();
                }
                creatingOrder.setBonusSum(Math.min(bonusSum, orderSum));
            }

            // Отмечаем аналитические события
            if (paymentController.isBonusActivatedFromPayments()) {
                notifyBonusActivePayments();
            } else if (paymentController.isBonusActivatedFromMain()) {
                notifyBonusActiveMain();
            }
        }
        return creatingOrder;
    }

    /**
     * Sets crew group and crew id. A FakeCrewType selection is first swapped for a filtered type;
     * if the result is still fake and every visible, non-null type in the sorted list reports
     * isJaldaTo, a type is picked through findCrewTypeIn. A null crew type leaves the crew group
     * unset.
     */
    private OrderForCreatingRequest applyCyvaBex(UncreatedOrder uncreatedOrder, OrderForCreatingRequest creatingOrder) {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (crewType instanceof FakeCrewType) {
            // Фейковый экипаж заменяем подходящим
            crewType = CrewTypesCache.getInstance().getFilteredCrewType(crewType);
        }

        boolean needCrewTypeReplace = false;
        List<CrewType> crewTypesList = CrewTypesCache.getInstance().getSortedCrewTypes();
        if (crewTypesList == null || crewTypesList.isEmpty()) {
            // With no sorted list there is nothing to choose from, so no replacement is attempted.
            needCrewTypeReplace = false;
        } else if (crewType instanceof FakeCrewType) {
            needCrewTypeReplace = true;
            // One visible type that is not isJaldaTo cancels the replacement; null and hidden
            // entries are ignored, so a list of only hidden types keeps the flag true.
            for (CrewType crewType1 : crewTypesList) {
                if (crewType1 == null || crewType1.isHidden()) {
                    continue;
                }
                if (!crewType1.isJaldaTo()) {
                    needCrewTypeReplace = false;
                    break;
                }
            }
        }
        if (needCrewTypeReplace) {
            crewType = CrewTypesCache.getInstance().findCrewTypeIn(crewTypesList);
        }

        // Если экипаж выбран, получаем его ид
        if (crewType != null) {
            creatingOrder.setCrewGroup(crewType.getCrewTypeId());
        }
        // При автопоиске экипаж не указываем
        if (uncreatedOrder.isUseAutoSearch()) {
            creatingOrder.setCrewId(0);
        } else {
            if (uncreatedOrder.getSelectedCrew() != null) {
                creatingOrder.setCrewId(uncreatedOrder.getSelectedCrew().getId());
            }
        }
        return creatingOrder;
    }

    /**
     * Sets the cashless flag, the bank-card flag and at most one auto-payment. A card counts as
     * selected only if PaymentOptions enables it, its id is non-empty and it is found in
     * getPaymentCards; GPay, QR and SberPay count only when PaymentController also reports them
     * active or enabled. Any one of the four selections sets the bank-card flag.
     */
    private OrderForCreatingRequest applyPaymentSettings(OrderForCreatingRequest creatingOrder) {
        PaymentController paymentController = PaymentController.getInstance();

        creatingOrder.setCashless(paymentController.getPaymentOptions().useCashless());

        String cardId = paymentController.getPaymentOptions().getUseCard();
        boolean hasSelectedCard = paymentController.getPaymentOptions().useCard() &&
                !TextUtils.isEmpty(cardId) && containsCard(cardId, getPaymentCards());
        boolean hasSelectedGPay = paymentController.getPaymentOptions().useGooglePay() && paymentController.isGpayActive();
        boolean hasSelectedQR = paymentController.getPaymentOptions().useQR() && paymentController.isQrPaymentEnabled();
        boolean hasSelectedSberPay = paymentController.getPaymentOptions().useSberPay() && paymentController.isSberPayActive();

        creatingOrder.setClientUseBankCard(hasSelectedCard || hasSelectedGPay || hasSelectedQR || hasSelectedSberPay);

        OrderForCreatingRequest.AutoPaymentForCreating autoPayment = null;

        // Branches are tried in this order and the first match wins: SberPay with a selected card,
        // a card alone with auto-pay on, GPay with auto-pay on, then QR. Example: SberPay plus a
        // stored card while SberPay is disabled sends a sber_pay payment with a null card id. QR
        // gets a qr payment without auto-pay, while a card or GPay without auto-pay, or SberPay
        // without a card, gets none.
        if (hasSelectedSberPay && !TextUtils.isEmpty(cardId) && hasSelectedCard) {
            if (paymentController.isSberPayDisabled()) {
                cardId = null;
            }
            autoPayment = new OrderForCreatingRequest
                    .AutoPaymentForCreating(cardId, paymentController.getPaymentGate(), "sber_pay");
        } else if (hasSelectedCard && !hasSelectedSberPay && !hasSelectedQR && !hasSelectedGPay &&
                paymentController.isAutoPayEnabled() && !TextUtils.isEmpty(cardId)) {
            autoPayment = new OrderForCreatingRequest
                    .AutoPaymentForCreating(cardId, paymentController.getPaymentGate(), "card");
        } else if (paymentController.isAutoPayEnabled() && hasSelectedGPay) {
            GpayTransaction gPayTransaction = paymentController.getPaymentOptions().getGPayTransaction();
            // GPay without a transaction, or with an empty card id in it, adds no auto-payment.
            if (gPayTransaction != null && !TextUtils.isEmpty(gPayTransaction.getCardId())) {
                autoPayment = new OrderForCreatingRequest
                        .AutoPaymentForCreating(gPayTransaction.getCardId(), paymentController.getPaymentGate(), "gpay");
            }
        } else if (hasSelectedQR) {
            // Для QR-оплаты карта не передается
            autoPayment = new OrderForCreatingRequest
                    .AutoPaymentForCreating(null, paymentController.getPaymentGate(), "qr");
        }

        // When no branch matched, setAutoPayment is not called at all.
        if (autoPayment != null) {
            creatingOrder.setAutoPayment(autoPayment);
        }

        return creatingOrder;
    }

    private OrderForCreatingRequest applyPhoneToDial(OrderForCreatingRequest creatingOrder) {
        // The dial-back phone is sent only when it is non-empty and AuthManager.isValidFor accepts
        // it; otherwise the field is left as the request was built.
        String phoneToDial = OrderProvider.getInstance().getPhoneToDial();
        if (!TextUtils.isEmpty(phoneToDial) && AuthManager.getInstance().isValidFor(phoneToDial)) {
            creatingOrder.setPhoneToDial(phoneToDial);
        }
        return creatingOrder;
    }

    private OrderForCreatingRequest applyReferralSettings(OrderForCreatingRequest creatingOrder) {
        // The referral code falls back in order to the PromotionFacade code, the AuthManager
        // account, then the profile code; whatever is found last, possibly null or empty, is
        // always passed to setReferralCode.
        String sourceRefCode = PromotionFacade.getInstance().getReferralCode();
        if (sourceRefCode == null || sourceRefCode.isEmpty()) {
            sourceRefCode = AuthManager.getInstance().getAccount();
        }
        if (sourceRefCode == null || sourceRefCode.isEmpty()) {
            ReferralInfo profileStats = AuthManager.getInstance().getProfile();
            if (profileStats != null) {
                sourceRefCode = profileStats.getCode();
            }
        }
        creatingOrder.setReferralCode(sourceRefCode);

        // Промо-код
        String promoCode = PromoPreferences.getOrderCode();
        if (promoCode != null && !promoCode.isEmpty()) {
            creatingOrder.setPromoCode(promoCode);
        }

        // Ссылка партнера
        if (PromotionFacade.getInstance().isPartnerLinkReady()) {
            PartnerLink partnerLink = PromotionFacade.getInstance().getPartnerLink();
            creatingOrder.setPartnerId(partnerLink.getPartnerId());
            creatingOrder.setPartnerInternalCode(partnerLink.getPartnerCode());
        }
        // Ссылка compare_taxi
        if (PromotionFacade.getInstance().isCompareLinkReady()) {
            CompareTaxiLink compareTaxiLink = PromotionFacade.getInstance().getCompareTaxiLink();
            creatingOrder.setPartnerId(compareTaxiLink.getPartnerId());
            creatingOrder.setPartnerInternalCode(compareTaxiLink.getPartnerCode());
        }
        return creatingOrder;
    }

    private OrderForCreatingRequest applyCustomValidation(OrderForCreatingRequest creatingOrder) {
        // Reads the custom-validation flag from OrderProvider's uncreated order rather than from
        // the order passed to buildCreateOrderJson; when there is none, the flag is left as built.
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            creatingOrder.setNeedCustomValidate(uncreatedOrder.isNeedCustomValidate());
        }
        return creatingOrder;
    }

    // -------------------------------
    // Конец подготовки данных заказа
    // -------------------------------

    private boolean hasMatchingCrewGroupRequirement(UpdatedOrder updatedOrder, List requirements) {
        // Decides whether the requirements array stays in an update body. A null or empty list or
        // a null order gives false; a missing or non-positive crew group id gives true; otherwise
        // true only when some requirement lists that group in getCrewGroups. Example: crew group 7
        // and a requirement with groups [3, 7] gives true.
        if (requirements == null || requirements.isEmpty() || updatedOrder == null) {
            return false;
        }

        int crewId = -1;
        if (updatedOrder.getCrewGroupId() != null) {
            crewId = updatedOrder.getCrewGroupId();
        }

        // Группа экипажа не задана
        if (crewId <= 0) {
            return true;
        }

        // Ищем комфорт, привязанный к группе экипажа
        for (Object objectEntry : requirements) {
            Requirement comfort = (Requirement) objectEntry;
            if (comfort == null) {
                continue;
            }

            List<Integer> crewGroups = comfort.getCrewGroups();
            if (crewGroups == null || crewGroups.isEmpty()) {
                continue;
            }

            for (Integer crewGroup : crewGroups) {
                // crewGroup is unboxed here, so the comparison is by numeric value rather than by
                // reference.
                if (crewGroup == crewId) {
                    return true;
                }
            }
        }

        return false;
    }

    private String buildAccelerationKey(String orderId, String clientId) {
        return CURRENT_ACCELERATION_KEY + orderId + clientId;
    }

    private List getPaymentCards() {
        // Stored cards for applyPaymentSettings: a family account of a simple user gets the cards
        // of its payment gate owner, any other client the general card storage, and missing client
        // info an empty list.
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                String ownerId = clientInfo.getPaymentGateOwnerId();
                return PaymentController.getInstance().getCardsForOwner(ownerId);
            }
            return PaymentController.getInstance().getCardsStorage();
        } else {
            return new ArrayList();
        }
    }

    public static List buildOrderRequirements(UpdatedOrder updatedOrder) {
        // Builds copies of requirements filled with the order's values. States first take values
        // from added attributes with the same id, then added states not already present are
        // appended and removed ones dropped, and each remaining state is matched against the used
        // crew type's requirements plus the general list. Returns null for a null order or when no
        // state is left; the additions and removals are made on the list returned by
        // getRequirementsStates.
        if (updatedOrder == null) {
            return null;
        }

        CrewType usedCrewType = updatedOrder.getUsedCrewType();
        List<RequirementState> states = updatedOrder.getRequirementsStates();
        List<RequirementState> attrsAdded = updatedOrder.getAttrsAdded();
        List<RequirementState> attrsRemoved = updatedOrder.getAttrsRemoved();

        // Переносим значения добавленных атрибутов в состояния заказа
        if (states != null && !states.isEmpty() && attrsAdded != null && !attrsAdded.isEmpty()) {
            for (RequirementState state : states) {
                for (RequirementState addedState : attrsAdded) {
                    // Each added state with the same id overwrites all three values of the state,
                    // so with duplicate ids the last one in attrsAdded wins.
                    if (state.getId() == addedState.getId()) {
                        state.setBooleanValue(addedState.getBooleanValue());
                        state.setNumberValue(addedState.getNumberValue());
                        state.setStringValue(addedState.getStringValue());
                    }
                }
            }
        }

        // addAll appends the general list onto the list returned by getRequirementsCopy; when that
        // is null the general list is used alone.
        List comfortList = RequirementsRepository.getInstance().getRequirementsCopy(usedCrewType);
        List linkedList = RequirementsRepository.getInstance().getAllRequirements(Boolean.FALSE);
        if (comfortList != null) {
            if (linkedList != null && !linkedList.isEmpty()) {
                comfortList.addAll(linkedList);
            }
        } else if (linkedList != null && !linkedList.isEmpty()) {
            comfortList = linkedList;
        }

        List result = new ArrayList<>();

        // A new list is created only when there are added or removed attributes to apply;
        // otherwise a null states list leads to the null return below.
        if (states == null && (attrsAdded != null && !attrsAdded.isEmpty()
                || attrsRemoved != null && !attrsRemoved.isEmpty())) {
            states = new ArrayList<>();
        }

        if (attrsAdded != null && !attrsAdded.isEmpty()) {
            for (RequirementState state : attrsAdded) {
                // contains and remove rely on RequirementState equality, so an added state equal
                // to one already present is not appended twice.
                if (state != null && !states.contains(state)) {
                    states.add(state);
                }
            }
        }

        if (attrsRemoved != null && !attrsRemoved.isEmpty()) {
            for (RequirementState state : attrsRemoved) {
                if (state != null) {
                    states.remove(state);
                }
            }
        }

        if (states == null || states.isEmpty()) {
            return null;
        }

        // Копируем комфорты и подставляем в них значения из состояний заказа
        for (RequirementState state : states) {
            if (state == null || comfortList == null || comfortList.isEmpty()) {
                continue;
            }

            // There is no break, so a requirement present in both merged lists yields a copy for
            // each occurrence.
            for (Object objectEntry : comfortList) {
                Requirement comfort = (Requirement) objectEntry;
                if (comfort == null || !state.isTheSameRequirement(comfort)) {
                    continue;
                }

                Requirement comfortCopy = new Requirement(comfort);
                Requirement.Value typeValue = comfortCopy.getValue();
                if (typeValue != null) {
                    switch (typeValue.getValueType()) {
                        case BOOL:
                            typeValue.setCurrentValue(state.getBooleanValue());
                            break;
                        case NUM:
                        case NUM_LIST:
                            typeValue.setCurrentValue(state.getNumberValue());
                            break;
                        // The number value indexes the enum options, with 0 when it is absent;
                        // e.g. 2.0 with three options selects the third name. An index at or past
                        // the end leaves the current value as it was.
                        case ENUM: {
                            List<Requirement.EnumValue> enumValues = typeValue.getTypeEnumValues();
                            if (enumValues != null && !enumValues.isEmpty()) {
                                int index = 0;
                                if (state.getNumberValue() != null) {
                                    index = state.getNumberValue().intValue();
                                }
                                if (index < enumValues.size()) {
                                    typeValue.setCurrentValue(enumValues.get(index).getName());
                                }
                            }
                            break;
                        }
                        case STR:
                            typeValue.setCurrentValue(state.getStringValue());
                            break;
                        default:
                            break;
                    }
                }
                result.add(comfortCopy);
            }
        }

        return result;
    }

    /**
     * Casts the element to JsonObject, attaches the array from buildRequirementsJsonArray under
     * arrayKey when it is non-null, and returns the same object; a null element returns null.
     */
    public static JsonObject addRequirementsToJson(JsonElement jsonElement, List comfortList,
                                            String arrayKey, List incomingStates,
                                            boolean isChanged, boolean isDefaultValue) {
        if (jsonElement != null) {
            JsonObject json = (JsonObject) jsonElement;
            JsonArray requirements = buildRequirementsJsonArray(comfortList, incomingStates,
                    isChanged, isDefaultValue);
            if (requirements != null) {
                json.add(arrayKey, requirements);
            }
            return  json;
        } else {
            return null;
        }
    }

    /**
     * Encodes each requirement as an object with its id and one typed value, in one of three
     * modes. isChanged wins over isDefaultValue: it sends values that were changed (for BOOL, only
     * true) and the NULL_VALUE marker otherwise. isDefaultValue sends changed values and the
     * defaults for unchanged ones. With both false the current value is sent as it is. States in
     * incomingStates that match no listed requirement are appended with the marker.
     */
    private static JsonArray buildRequirementsJsonArray(List comfortList, List incomingStates,
                                       boolean isChanged, boolean isDefaultValue) {
        if (comfortList == null || comfortList.isEmpty()) {
            return null;
        }

        JsonArray resJs = new JsonArray();
        final String nullValue = CreateOrderBundleRequest.NULL_VALUE;
        double decimalValue;

        for (Object objectEntry : comfortList) {
            Requirement comfort = (Requirement) objectEntry;

            if (comfort == null) {
                continue;
            }

            JsonObject requirement = new JsonObject();
            requirement.addProperty("id", comfort.getRequirementId());

            Requirement.Value typeValue = comfort.getValue();
            // Returning here discards entries already built, so one requirement without a value
            // type leaves the caller with no array at all.
            if (typeValue == null || typeValue.getValueType() == null) {
                return null;
            }

            switch (typeValue.getValueType()) {
                case BOOL:
                    if (isChanged) {
                        // Комфорт изменен, параметр отправляем только в случае true
                        if (typeValue.getBooleanValue()) {
                            requirement.addProperty("bool_value", typeValue.getBooleanValue());
                        } else {
                            requirement.addProperty("bool_value", nullValue);
                        }
                    } else if (isDefaultValue) {
                        // Комфорт оставлен по дефолту,
                        // параметр отправляем в любом случае
                        if (typeValue.getBooleanValue() == false) {
                            // In default mode a false current value is replaced by the boolean
                            // default, while a true one is sent as it is.
                            requirement.addProperty("bool_value", typeValue.getBooleanDefaultValue());
                        } else {
                            requirement.addProperty("bool_value", typeValue.getBooleanValue());
                        }
                    } else {
                        requirement.addProperty("bool_value", typeValue.getBooleanValue());
                    }
                    break;
                case NUM:
                    if (isChanged) {
                        // Комфорт изменен, параметр отправляем, если значение менялось
                        if (typeValue.isValueChanged()) {
                            // The decimal value is preferred when non-zero, then the integer
                            // value, else 0; e.g. decimal 0 with number 3 sends 3.
                            if (typeValue.getDecimalValue() != 0) {
                                requirement.addProperty("num_value", typeValue.getDecimalValue());
                            } else if (typeValue.getNumberValue() != 0) {
                                requirement.addProperty("num_value", typeValue.getNumberValue());
                            } else {
                                requirement.addProperty("num_value", 0);
                            }
                        } else {
                            requirement.addProperty("num_value", nullValue);
                        }
                    } else if (isDefaultValue) {
                        // Комфорт оставлен по дефолту,
                        // параметр отправляем в любом случае
                        if (typeValue.isValueChanged()) {
                            if (typeValue.getDecimalValue() != 0) {
                                requirement.addProperty("num_value", typeValue.getDecimalValue());
                            } else if (typeValue.getNumberValue() != 0) {
                                requirement.addProperty("num_value", typeValue.getNumberValue());
                            } else {
                                requirement.addProperty("num_value", 0);
                            }
                        } else {
                            // Unchanged in default mode: the same decimal, then integer, then 0
                            // order, applied to the default values.
                            if (typeValue.getDecimalDefaultValue() != 0) {
                                requirement.addProperty("num_value", typeValue.getDecimalDefaultValue());
                            } else if (typeValue.getNumberDefaultValue() != 0) {
                                requirement.addProperty("num_value", typeValue.getNumberDefaultValue());
                            } else {
                                requirement.addProperty("num_value", 0);
                            }
                        }
                    } else {
                        if (typeValue.getDecimalValue() != 0) {
                            requirement.addProperty("num_value", typeValue.getDecimalValue());
                        } else if (typeValue.getNumberValue() != 0) {
                            requirement.addProperty("num_value", typeValue.getNumberValue());
                        } else {
                            requirement.addProperty("num_value", 0);
                        }
                    }
                    break;
                case NUM_LIST:
                    if (isChanged) {
                        // Комфорт изменен, параметр отправляем, если значение менялось
                        if (typeValue.isValueChanged()) {
                            // For NUM_LIST the decimal value is written first, as an int when
                            // getFractionDigits reports none (2.0 becomes 2); the addProperty
                            // calls below reuse the num_value key and replace it whenever they
                            // run.
                            decimalValue = typeValue.getDecimalValue();
                            if (NumberUtils.getFractionDigits((float) decimalValue) != 0) {
                                requirement.addProperty("num_value", decimalValue);
                            } else {
                                requirement.addProperty("num_value", (int) decimalValue);
                            }

                            // A Number current value replaces it, a non-Number one gives 0, and a
                            // null current value falls back to the first list option; the decimal
                            // value survives only when the current value is null and there are no
                            // options.
                            if (typeValue.getCurrentValue() != null) {
                                if (typeValue.getCurrentValue() instanceof Number) {
                                    requirement.addProperty("num_value", (Number) typeValue.getCurrentValue());
                                } else {
                                    requirement.addProperty("num_value", 0);
                                }
                            } else {
                                List<Double> numListValues = typeValue.getTypeNumListValues();
                                if (numListValues != null && !numListValues.isEmpty()) {
                                    requirement.addProperty("num_value", numListValues.get(0));
                                }
                            }
                        } else {
                            requirement.addProperty("num_value", nullValue);
                        }
                    } else if (isDefaultValue) {
                        // Комфорт оставлен по дефолту,
                        // параметр отправляем в любом случае
                        if (typeValue.isValueChanged()) {
                            decimalValue = typeValue.getDecimalValue();
                            if (NumberUtils.getFractionDigits((float) decimalValue) != 0) {
                                requirement.addProperty("num_value", decimalValue);
                            } else {
                                requirement.addProperty("num_value", (int) decimalValue);
                            }

                            if (typeValue.getCurrentValue() != null) {
                                if (typeValue.getCurrentValue() instanceof Number) {
                                    requirement.addProperty("num_value", (Number) typeValue.getCurrentValue());
                                } else {
                                    requirement.addProperty("num_value", 0);
                                }
                            } else {
                                List<Double> numListValues = typeValue.getTypeNumListValues();
                                if (numListValues != null && !numListValues.isEmpty()) {
                                    requirement.addProperty("num_value", numListValues.get(0));
                                }
                            }
                        } else {
                            // Unchanged in default mode, the default values go through the same
                            // steps: decimal default first, then a Number default, 0 for a
                            // non-Number default, or the first list option.
                            decimalValue = typeValue.getDecimalDefaultValue();
                            if (NumberUtils.getFractionDigits((float) decimalValue) != 0) {
                                requirement.addProperty("num_value", decimalValue);
                            } else {
                                requirement.addProperty("num_value", (int) decimalValue);
                            }

                            if (typeValue.getDefaultValue() != null) {
                                if (typeValue.getDefaultValue() instanceof Number) {
                                    requirement.addProperty("num_value", (Number) typeValue.getDefaultValue());
                                } else {
                                    requirement.addProperty("num_value", 0);
                                }
                            } else {
                                List<Double> numListValues = typeValue.getTypeNumListValues();
                                if (numListValues != null && !numListValues.isEmpty()) {
                                    requirement.addProperty("num_value", numListValues.get(0));
                                }
                            }
                        }
                    } else {
                        decimalValue = typeValue.getDecimalValue();
                        if (NumberUtils.getFractionDigits((float) decimalValue) != 0) {
                            requirement.addProperty("num_value", decimalValue);
                        } else {
                            requirement.addProperty("num_value", (int) decimalValue);
                        }

                        if (typeValue.getCurrentValue() != null) {
                            if (typeValue.getCurrentValue() instanceof Number) {
                                requirement.addProperty("num_value", (Number) typeValue.getCurrentValue());
                            } else {
                                requirement.addProperty("num_value", 0);
                            }
                        } else {
                            List<Double> numListValues = typeValue.getTypeNumListValues();
                            if (numListValues != null && !numListValues.isEmpty()) {
                                requirement.addProperty("num_value", numListValues.get(0));
                            }
                        }
                    }
                    break;
                case STR:
                    if (isChanged) {
                        // Комфорт изменен, берем значение, если оно менялось
                        if (typeValue.isValueChanged()) {
                            requirement.addProperty("str_value", typeValue.getStringValue());
                        } else {
                            requirement.addProperty("str_value", nullValue);
                        }
                    } else if (isDefaultValue) {
                        // Комфорт оставлен по дефолту,
                        // параметр отправляем в любом случае
                        if (typeValue.isValueChanged()) {
                            requirement.addProperty("str_value", typeValue.getStringValue());
                        } else {
                            requirement.addProperty("str_value", typeValue.getStringDefaultValue());
                        }
                    } else {
                        requirement.addProperty("str_value", typeValue.getStringValue());
                    }
                    break;
                case ENUM:
                    if (isChanged) {
                        // Комфорт изменен, берем значение
                        if (typeValue.isValueChanged()) {
                            // ENUM values go out under num_value, derived from the selected name
                            // through getValueByName.
                            requirement.addProperty("num_value", typeValue.getValueByName());
                        } else {
                            requirement.addProperty("num_value", nullValue);
                        }
                    } else if (isDefaultValue) {
                        // Комфорт оставлен по дефолту,
                        // параметр отправляем в любом случае
                        if (typeValue.isValueChanged()) {
                            requirement.addProperty("num_value", typeValue.getValueByName());
                        } else {
                            requirement.addProperty("num_value", typeValue.getDefaultValueByName());
                        }
                    } else {
                        requirement.addProperty("num_value", typeValue.getValueByName());
                    }
                    break;
                case DATE_TIME:
                case DATE:
                    // Dates are sent under num_value as timestamps from getTimeStampValue; in
                    // default mode an unchanged date sends its default only if that is a Number,
                    // otherwise 0.
                    if (isChanged) {
                        // Комфорт изменен, параметр отправляем, если значение менялось
                        if (typeValue.isValueChanged()) {
                            requirement.addProperty("num_value", typeValue.getTimeStampValue());
                        } else {
                            requirement.addProperty("num_value", nullValue);
                        }
                    } else if (isDefaultValue) {
                        // Комфорт оставлен по дефолту,
                        // параметр отправляем в любом случае
                        if (typeValue.isValueChanged()) {
                            requirement.addProperty("num_value", typeValue.getTimeStampValue());
                        } else {
                            if (typeValue.getDefaultValue() instanceof Number) {
                                requirement.addProperty("num_value", (Number) typeValue.getDefaultValue());
                            } else {
                                requirement.addProperty("num_value", 0);
                            }
                        }
                    } else {
                        requirement.addProperty("num_value", typeValue.getTimeStampValue());
                    }
                    break;
                default:
                    break;
            }

            resJs.add(requirement);
        }

        // Для состояний, которых нет в списке комфортов,
        // отправляем пустые значения
        if (incomingStates != null && !incomingStates.isEmpty()) {
            for (Object objectEntry : incomingStates) {
                // A state matching any requirement already encoded is skipped. Otherwise it is
                // looked up in the repository's global list and, if found with a value type, sent
                // with the NULL_VALUE marker in the field for that type; here DATE and DATE_TIME
                // are included, and any other type is added with its id only.
                RequirementState comfortState = (RequirementState) objectEntry;
                boolean validateSuccess = false;

                for (Object complexEntry : comfortList) {
                    Requirement comfort = (Requirement) complexEntry;
                    if (comfort == null) {
                        continue;
                    }
                    if (comfortState.isTheSameRequirement(comfort)) {
                        validateSuccess = true;
                        break;
                    }
                }

                if (!validateSuccess) {
                    ListRequirements listRequirements = RequirementsRepository.getInstance().getListRequirements();
                    if (listRequirements != null) {
                        Requirement correctComfort = comfortState.getTheSameRequirement(listRequirements.getRequirements());
                        if (correctComfort != null) {
                            Requirement.Value typeValue = correctComfort.getValue();
                            if (typeValue == null || typeValue.getValueType() == null) {
                                continue;
                            }
                            JsonObject requirement = new JsonObject();
                            requirement.addProperty("id", correctComfort.getRequirementId());
                            switch (typeValue.getValueType()) {
                                case BOOL:
                                    requirement.addProperty("bool_value", nullValue);
                                    break;
                                case NUM:
                                case NUM_LIST:
                                case ENUM:
                                case DATE:
                                case DATE_TIME:
                                    requirement.addProperty("num_value", nullValue);
                                    break;
                                case STR:
                                    requirement.addProperty("str_value", nullValue);
                                    break;
                                default:
                                    break;
                            }
                            resJs.add(requirement);
                        }
                    }
                }
            }
        }

        return resJs;
    }

    /**
     * Публичные методы
     */
    public boolean hasIntermediateEmptyTitle() {
        // Checks only intermediate stops, indexes 1 to size minus 2; with two or fewer addresses
        // the loop does not run and the result is false. Four addresses check indexes 1 and 2.
        List<AddressBeforeCreating> addresses = Collections.unmodifiableList(OrderProvider.getInstance().getUncreatedOrder().getAddresses());
        int count = addresses.size();
        int lastIndex = count - 1;

        for (int i = 1; i < lastIndex; i++) {
            AddressBeforeCreating address = addresses.get(i);
            if (address != null && address.isEmptyTitle()) {
                return true;
            }
        }

        return false;
    }

    public boolean isCurrentCrewEstimateFinal() {
        // The selected crew type's own flag decides; with no selection or a FakeCrewType the
        // app-wide AppSettings value applies.
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();

        if (selectedCrewType == null || selectedCrewType instanceof FakeCrewType) {
            return AppSettings.isEstimateFinal();
        } else {
            return selectedCrewType.isEstimateIsFinal();
        }
    }

    public boolean isCrewEstimateFinal(CrewType crewType) {
        // Same rule as above for a given crew type.
        if (crewType == null || crewType instanceof FakeCrewType) {
            return AppSettings.isEstimateFinal();
        } else {
            return crewType.isEstimateIsFinal();
        }
    }

    public boolean hasRouteCoordinates() {
        // True only with an uncreated order whose departure and destination both exist and both
        // have coordinates.
        if (OrderProvider.getInstance().getUncreatedOrder() == null) {
            return false;
        }
        AddressBeforeCreating departureAddress = OrderProvider.getInstance().getUncreatedOrder().getDepartureAddress();
        AddressBeforeCreating destinationAddress = OrderProvider.getInstance().getUncreatedOrder().getDestinationAddress();
        return departureAddress != null && destinationAddress != null &&
                departureAddress.withCoordinates() && destinationAddress.withCoordinates();
    }

    public boolean hasAddressWithoutCoordinates() {
        // Scans every address, the first and last included; null entries are ignored.
        List<AddressBeforeCreating> addresses = Collections.unmodifiableList(OrderProvider.getInstance().getUncreatedOrder().getAddresses());
        for (int i = 0, size = addresses.size(); i < size; i++) {
            AddressBeforeCreating address = addresses.get(i);
            if (address != null && !address.withCoordinates()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasIntermediateWithoutCoordinates() {
        List<AddressBeforeCreating> addresses = Collections.unmodifiableList(OrderProvider.getInstance().getUncreatedOrder().getAddresses());
        int size = addresses.size();
        int lastIntermediateIndex = size - 1;

        // Two or fewer addresses have no intermediate stop; with three, only index 1 is checked.
        if (lastIntermediateIndex <= 1) {
            // Это не мультизаказ, проверять не нужно
            return false;
        }

        for (int i = 1; i < lastIntermediateIndex; i++) {
            AddressBeforeCreating address = addresses.get(i);
            if (address != null && !address.withCoordinates()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches by exact card id; an empty id or an empty or null list gives false, and null cards
     * are skipped.
     */
    public boolean containsCard(String cardId, List cards) {
        if (TextUtils.isEmpty(cardId)) {
            return false;
        }
        if (cards == null || cards.isEmpty()) {
            return false;
        }

        for (Object cardItem : cards) {
            CardForStorage card = (CardForStorage) cardItem;
            if (card != null && card.getCardId().equals(cardId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Body for setting the auction cost; a non-positive order id gives null, and the cost is sent
     * as given.
     */
    public JsonObject buildAuctionCostJson(
            long orderId, double auctionCostSum){

        if (orderId <= 0) {
            return null;
        }

        JsonObject param = new JsonObject();

        param.addProperty("order_id", orderId);
        param.addProperty("auction_cost", auctionCostSum);

        return param;
    }

    public JsonObject buildUpdatedOrderJson(long orderId, int groupId) {

        if (orderId <= 0) {
            return null;
        }

        OrderProvider orderProvider = OrderProvider.getInstance();
        UpdatedOrder updatedOrder = orderProvider.getUpdatedOrder();
        if (updatedOrder == null) {
            // Заказ не был инициализирован,
            // создаем по ид заказа
            updatedOrder = new UpdatedOrder(orderId);
        }

        Calendar sourceCalendar = DateUtils2.parseIsoDate(updatedOrder.getSourceTimeIso());
        // Locale.US keeps the digits ASCII regardless of the device locale; the result is a
        // 14-digit year-to-second string.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        updatedOrder.setSourceTime(format.format(sourceCalendar.getTime()));

        boolean canUpdateChatId = isChatAvailable();
        boolean canEditData = isOrderFieldsEditable();

        // Если в состоянии возможно отправлять данные чата
        // и/или редактировать основные данные заказа,
        // пересоздаем заказ для обновления
        if (canUpdateChatId || canEditData) {
            updatedOrder = new UpdatedOrder(updatedOrder, canEditData);
        }

        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();

        if (!canUpdateChatId && !canEditData) {
            // Иначе сериализуем и пустые поля
            builder.serializeNulls();
        }

        String updOrder = builder.create().toJson(updatedOrder);

        try {
            JsonElement updOrderJsonElement = JsonParser.parseString(updOrder);
            if (updOrderJsonElement != null) {
                updOrderJsonElement = updOrderJsonElement.getAsJsonObject();
                if (updOrderJsonElement != null) {
                    ((JsonObject) updOrderJsonElement).remove("source_time_iso8601");
                } else {
                    updOrderJsonElement = JsonParser.parseString(updOrder);
                }

                // With chat available the body is returned at once, so no requirements are
                // attached even when editing is also allowed.
                if (canUpdateChatId) {
                    if (updOrderJsonElement.isJsonObject()) {
                        return (JsonObject) updOrderJsonElement;
                    } else {
                        return null;
                    }
                } else {
                    JsonObject result;

                    List requirementsList;
                    // A crew type that cannot be edited uses the merged requirements of the
                    // order's used crew type; an editable one uses the general list.
                    if (!orderProvider.canEditCrewType()) {
                        // Берем комфорты используемого типа экипажа
                        requirementsList = RequirementsRepository.getInstance().getMergedRequirements(
                                updatedOrder.getUsedCrewType(), false);
                    } else {
                        // Берем из общего списка
                        requirementsList = RequirementsRepository.getInstance()
                                .getAllRequirements(false);
                    }

                    if (requirementsList == null || requirementsList.isEmpty()) {
                        // With nothing to encode, only the order's states are sent, each with the
                        // NULL_VALUE marker, through addRequirementsArray.
                        result = addRequirementsArray(updOrderJsonElement, "requirements");
                    } else {
                        // Подставляем комфорты вместе с состояниями заказа
                        result = addRequirementsToJson(updOrderJsonElement, requirementsList, "requirements",
                                updatedOrder.getRequirementsStates(),
                                orderProvider.isComparatorMatch(UpdatedOrder.OrderChangeType.CREW_GROUP),
                                true);
                    }

                    // The fallback group id is set after serialization, so it is absent from the
                    // body; it only feeds the crew group check below.
                    if (updatedOrder.getCrewGroupId() == null) {
                        updatedOrder.setCrewGroupId(groupId);
                    }

                    if (result != null) {
                        JsonElement requirements = result.get("requirements");
                        if (requirements != null && requirements.isJsonArray()) {
                            JsonArray requirementsArray = requirements.getAsJsonArray();
                            // Only the first element is inspected: if it has no keys, or no
                            // requirement in the list belongs to the order's crew group, the whole
                            // requirements array is removed.
                            if (requirementsArray != null && !requirementsArray.isEmpty() && requirementsArray.get(0) != null) {
                                JsonObject requirementObj = (JsonObject) requirementsArray.get(0);
                                if (requirementObj != null) {
                                    Set<String> keys = requirementObj.keySet();
                                    if (keys == null || keys.isEmpty() || !hasMatchingCrewGroupRequirement(updatedOrder, requirementsList)) {
                                        result.remove("requirements");
                                    }
                                }
                            }
                        }
                    }

                    return result;
                }
            } else {
                return null;
            }
        } catch (JsonParseException e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }



    public void removeAcceleration(String orderId, String clientId) {
        // Both ids must be non-empty; otherwise nothing is removed.
        if (orderId != null && !orderId.isEmpty() && clientId != null && !clientId.isEmpty()) {
            String key = buildAccelerationKey(orderId, clientId);
            AppPrefs.remove(key);
        }
    }

    public void saveAcceleration(String sum, String orderId, String clientId) {
        // Writes the sum under the key built from the ids with no check on them, replacing any
        // earlier sum for the same pair.
        String key = buildAccelerationKey(orderId, clientId);
        AppPrefs.putString(key, sum);
    }

    public void notifyDriver(long orderId) throws IOException {
        // Returns normally only when the reply code is 0; a missing token, a null body, a non-zero
        // code or an unreadable code all end in IOException. The IOException for a non-zero code
        // is not caught by the parse handler and leaves directly, while a parse failure is logged
        // first.
        String token = AuthManager.getInstance().getAccessToken();
        if (token == null || token.isEmpty()) {
            Logger2.getInstance().debug(OrderManager.class, "Не удается выполнить запрос оповещения водителя, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        JsonObject param = buildOrderIdJson(orderId);
        if (param != null) {
            Response<JsonObject> response = ApiClient.getInstance().sendDriverNotice(token, param);
            if (response != null && response.body() != null) {
                JsonObject jsonResponse = response.body();
                try {
                    int code = jsonResponse.get("code").getAsInt();
                    if (code != 0) {
                        throw new IOException();
                    }
                    return;
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            } else {
                Logger2.getInstance().debug(OrderManager.class, "Не удается выполнить запрос оповещения водителя, response или response.body null");
            }
        }

        throw new IOException();
    }

    public UpdatedOrder.OrderResult updateOrderRequest(JsonObject param) {
        // A null param or missing token throws IllegalStateException before any request. A
        // non-zero code copies message, incorrect_field and can_create_order from data when
        // present.
        if (param == null) {
            throw new IllegalStateException("order update param cannot be null");
        }

        String token = AuthManager.getInstance().getAccessToken();
        if (token == null || token.isEmpty()) {
            throw new IllegalStateException("auth token cannot be null");
        }

        Response<JsonObject> response = ApiClient.getInstance().updateOrder(token, param);
        if (response != null && response.body() != null) {
            JsonObject jsonResponse = response.body();
            try {
                int code = jsonResponse.get("code").getAsInt();
                UpdatedOrder.OrderResult result = new UpdatedOrder.OrderResult();
                result.code = code;
                if (code != 0) {
                    JsonElement data = jsonResponse.get("data");
                    if (data != null && data.isJsonObject()) {
                        // Валидируем, поступило ли сообщение и инкорректное поле
                        JsonElement messageParam = data.getAsJsonObject().get("message");
                        JsonElement incorrectFieldParam = data.getAsJsonObject().get("incorrect_field");
                        JsonElement canCreateOrder = data.getAsJsonObject().get("can_create_order");

                        if (messageParam != null) {
                            result.message = messageParam.getAsString();
                        }

                        if (incorrectFieldParam != null) {
                            result.incorrectField = incorrectFieldParam.getAsString();
                        }

                        if (canCreateOrder != null) {
                            result.valid = canCreateOrder.getAsBoolean();
                        }
                    }
                }
                return result;
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        // Reached both for a null reply and after a logged parse failure, in both cases returning
        // code UpdatedOrder.ATTR_ERROR with an empty message.
        Logger2.getInstance().debug(OrderManager.class, "Не удалось выполнить метод обновления заказа, response или response.body null");

        UpdatedOrder.OrderResult resultError = new UpdatedOrder.OrderResult();
        resultError.code = UpdatedOrder.ATTR_ERROR;
        resultError.message = "";

        return resultError;
    }

    public boolean sendAuctionRequest(String authToken, AuctionRequestParam requestParam) {
        // An invalid param or empty token throws IllegalArgumentException before any request. The
        // param is serialized with default Gson, and the result is true only for an HTTP success
        // whose code is 0; everything else gives false.
        if (requestParam == null || !requestParam.isValid()) {
            throw new IllegalArgumentException("Не удалось удалить заказ, так как его нет");
        }

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        Gson gson = new Gson();
        String jsonBody = gson.toJson(requestParam);
        JsonObject param = JsonParser.parseString(jsonBody).getAsJsonObject();

        Response<JsonObject> response =
                ApiClient.getInstance().sendAuctionRequest(authToken, param);

        if (response != null && response.isSuccessful() && response.body() != null) {
            JsonObject jsonResponse = response.body();
            try {
                int code = jsonResponse.get("code").getAsInt();
                return code == 0;
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        return false;
    }

    public boolean sendAuctionCancelRequest(String authToken, AuctionRequestParam requestParam) {
        // Same flow as sendAuctionRequest, sent to the cancel endpoint.
        if (requestParam == null || !requestParam.isValid()) {
            throw new IllegalArgumentException("Не удалось удалить заказ, так как его нет");
        }

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        Gson gson = new Gson();
        String jsonBody = gson.toJson(requestParam);
        JsonObject param = JsonParser.parseString(jsonBody).getAsJsonObject();

        Response<JsonObject> response =
                ApiClient.getInstance().cancelAuctionRequest(authToken, param);

        if (response != null && response.isSuccessful() && response.body() != null) {
            JsonObject jsonResponse = response.body();
            try {
                int code = jsonResponse.get("code").getAsInt();
                return code == 0;
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        return false;
    }

    public void cancelOrder(CreatedOrder order) throws IOException{
        String token = AuthManager.getInstance().getAccessToken();
        // The penalty is read once and used both in the body and to decide whether the penalty
        // event fires, so both see the same value. Code 0 returns, CancelOrderException.ERROR_CODE
        // throws CancelOrderException, any other code throws IOException, and every other failure
        // ends in IOException("request param error").
        double canceOrderPenalty = CancelReasonsRepository.getInstance().getCancelFee();
        if (token == null || token.isEmpty()) {
            throw new IOException("request param error");
        }
        JsonObject param = buildCancelOrderJson(order, canceOrderPenalty);
        if (param != null) {
            Response<JsonObject> response = ApiClient.getInstance().cancelOrder(token, param);
            if (response != null && response.body() != null) {
                JsonObject jsonResponse = response.body();
                try {
                    int code = jsonResponse.get("code").getAsInt();
                    if (code == CancelOrderException.ERROR_CODE) {
                        throw new CancelOrderException();
                    } else if (code != 0) {
                        throw new IOException();
                    }
                    if (canceOrderPenalty > 0) {
                        notifyPenaltyOrderCancel();
                    }
                    return;
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            } else {
                Logger2.getInstance().debug(OrderManager.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            }
        } else {
            Logger2.getInstance().debug(OrderManager.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
        }

        throw new IOException("request param error");
    }

    public void confirmOrder(CreatedOrder order) throws IOException{
        // Returns only for reply code 0; a non-zero code throws IOException("request
        // unsuccessful"), every other failure IOException("request param error").
        String token = AuthManager.getInstance().getAccessToken();
        if (token == null || token.isEmpty()) {
            throw new IOException("request param error");
        }
        JsonObject param = buildCreatedOrderIdJson(order);
        if (param != null) {
            Response<JsonObject> response = ApiClient.getInstance().confirmOrder(token, param);
            if (response != null && response.body() != null) {
                JsonObject jsonResponse = response.body();
                try {
                    int code = jsonResponse.get("code").getAsInt();
                    if (code != 0) {
                        throw new IOException("request unsuccessful");
                    }
                    return;
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            } else {
                Logger2.getInstance().debug(OrderManager.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            }
        } else {
            Logger2.getInstance().debug(OrderManager.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
        }
        throw new IOException("request param error");
    }

    public void connectToDriver(long orderId) throws IOException {
        // The token is checked before the order id, so a missing token gives IOException even for
        // an invalid id. Code 0 returns, code 179 throws OrderUnavailableException, any other code
        // OrderRequestException; both are runtime exceptions that the parse handler does not
        // catch.
        String token = AuthManager.getInstance().getAccessToken();
        if (token == null || token.isEmpty()) {
            Logger2.getInstance().debug(OrderManager.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }
        if (orderId <= 0) {
            throw new IllegalStateException("invalid order id error");
        }
        JsonObject param = buildOrderIdJson(orderId);
        if (param != null) {
            Response<JsonObject> response = ApiClient.getInstance().connectToDriver(token, param);
            if (response != null && response.body() != null) {
                JsonObject jsonResponse = response.body();
                try {
                    int code = jsonResponse.get("code").getAsInt();
                    if (code == 0) {
                        return;
                    }
                    if (code == 179) {
                        throw new OrderUnavailableException();
                    }
                    throw new OrderRequestException();
                } catch (JsonParseException | IllegalStateException e) {
                    Logger2.getInstance().logException(e);
                }
            } else {
                Logger2.getInstance().debug(OrderManager.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
            }
        }
        throw new IOException();
    }

    public OrderForCreatingResponse createOrder(String authToken,
                                                UncreatedOrder uncreatedOrder) {
        // Token, order and creation guid are each checked with IllegalStateException, and the guid
        // string is passed to ApiClient.createOrder together with the body.
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (uncreatedOrder == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (uncreatedOrder.getCurrentGuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        JsonObject param = buildCreateOrderJson(uncreatedOrder);
        if (param == null) {
            throw new IllegalStateException("request param error");
        }

        Response<JsonObject> response = ApiClient.getInstance()
                .createOrder(authToken, uncreatedOrder.getCurrentGuid().toString(), param);
        if (response != null && response.body() != null) {
            JsonObject jsonResponse = response.body();
            try {
                // The reply is mapped skipping final, transient and static fields; a null body or
                // syntax error instead gives a response with code -1.
                return new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create().fromJson(jsonResponse, OrderForCreatingResponse.class);
            } catch (JsonSyntaxException e) {
                Logger2.getInstance().logException(e);
            }
        }

        Logger2.getInstance().debug(OrderManager.class, "Не удалось выполнить метод создания заказа, response или response.body null");

        OrderForCreatingResponse failedResponse = new OrderForCreatingResponse();
        failedResponse.setCode(-1);

        return failedResponse;
    }

    public String getAcceleration(String orderId, String clientId) {
        if (orderId != null && !orderId.isEmpty() && clientId != null && !clientId.isEmpty()) {
            String key = buildAccelerationKey(orderId, clientId);
            return AppPrefs.getString(key);
        } else {
            return null;
        }
    }

    public List getClientRequirements() {
        // Returns the stored card list for the client of the active order, looked up by client id;
        // a family account of a simple user gets the owner's cards. Without an active order, a
        // positive client id or client info the list is empty.
        CreatedOrder createdOrder = OrderProvider.getInstance().getActiveOrder();
        if (createdOrder != null) {
            int clientId = createdOrder.getClientId();
            if (clientId > 0) {
                ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfoById(clientId);
                if (clientInfo != null) {
                    if (clientInfo.isFamilyAccountForSimpleUser()) {
                        String ownerId = clientInfo.getPaymentGateOwnerId();
                        return PaymentController.getInstance().getCardsForOwner(ownerId);
                    } else {
                        return PaymentController.getInstance().getCardsStorage();
                    }
                }
            }
        }

        return new ArrayList();
    }

    public String getClientAgreement(String authToken, long orderId) throws IOException {
        // Arguments are checked with IllegalArgumentException. A non-zero code throws IOException
        // carrying the code as its message, which the parse handler does not catch; an empty
        // client_agreement or a logged parse failure ends in IOException("client agreement empty
        // error").
        if (orderId <= 0) {
            throw new IllegalArgumentException("invalid order id error");
        }
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        Response<JsonObject> response = ApiClient.getInstance().fetchClientAgreement(authToken, orderId);
        if (response != null && response.isSuccessful() && response.body() != null) {
            JsonObject jsonResponse = response.body();
            try {
                int code = jsonResponse.get("code").getAsInt();
                if (code != 0) {
                    throw new IOException(String.valueOf(code));
                }
                String result = jsonResponse.get("data").getAsJsonObject().get("client_agreement").getAsString();
                if (result != null && !result.isEmpty()) {
                    return result;
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }
        throw new IOException("client agreement empty error");
    }

    @SneakyThrows
    public ArrayList getOrderTrack(long orderId) {
        String authToken = AuthManager.getInstance().getAccessToken();

        if (orderId <= 0) {
            throw new IllegalArgumentException("order id cannot be empty");
        }

        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("unauthorized access");
        }

        String currentVtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        Response<JsonObject> response = ApiClient.getInstance().fetchOrderRoute(orderId, authToken, currentVtmKey);
        if (response != null && response.body() != null) {
            JsonObject jsonResponse = response.body();
            try {
                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) {
                    JsonArray rawDataJson = jsonResponse.get("data").getAsJsonObject().get("route").getAsJsonArray();
                    Type listType = new TypeToken<ArrayList<MapGeoPosition>>() {}.getType();
                    return new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create().fromJson(rawDataJson, listType);
                } else if (code == 116 || code == CreatedOrder.ORDER_NOT_FOUND_ERROR_CODE) {
                    return new ArrayList<>();
                } else {
                    throw new IOException("unsuccessful request");
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }
        throw new IOException("request body = null");
    }

    // Заполняет трек заказа в ответе о состоянии заказа
    public OrderForStateResponse fillOrderTrack(OrderForStateResponse createdOrder) {
        // Replaces the track on the passed response and returns that same object; exceptions from
        // getOrderTrack, its IOException included, propagate.
        createdOrder.setOrderTrack(getOrderTrack(createdOrder.getOrderId()));
        return createdOrder;
    }

    public String getOrderFrameUrl(long orderId) throws IOException {
        // Needs a positive id, a token and a non-empty virtual_services_list_key string resource,
        // each checked with IllegalArgumentException. Only code 0 returns data.order_frame_url;
        // anything else ends in IOException("request error").
        if (orderId <= 0) {
            throw new IllegalArgumentException("invalid order id error");
        }
        String authToken = AuthManager.getInstance().getAccessToken();
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }
        String groupKey = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if (groupKey.isEmpty()) {
            throw new IllegalArgumentException("group key cannot be null");
        }

        Response<JsonObject> response = ApiClient.getInstance().fetchOrderFrameUrl(String.valueOf(orderId), authToken, groupKey);
        if (response != null && response.body() != null) {
            JsonObject jsonResponse = response.body();
            try {
                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) {
                    return jsonResponse.get("data").getAsJsonObject().get("order_frame_url").getAsString();
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }

        throw new IOException("request error");
    }

    /**
     * Runtime failure raised by connectToDriver for a non-zero reply code; catching it also
     * catches OrderUnavailableException.
     */
    public static class OrderRequestException extends RuntimeException {

        static final long serialVersionUID = 1L;

    }

    /**
     * Raised by connectToDriver for reply code 179.
     */
    public static class OrderUnavailableException extends OrderRequestException {

    }

}
