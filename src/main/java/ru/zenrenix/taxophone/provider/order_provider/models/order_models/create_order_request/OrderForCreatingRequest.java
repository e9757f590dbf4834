/*
 * Builds the JSON body for creating an order from an UncreatedOrder. The constructor copies the
 * addresses, departure time, comment, flight, passenger, phone and validation flag. The setters
 * then fill the crew, payment, bonus, promo, partner and auction fields before Gson writes the
 * object out under its SerializedName keys. The estimated cost is read once in the constructor and
 * kept in a transient field, so callers can use it but it is never part of the body. Boxed fields
 * stay null until their setter is called.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * The body of createOrder, built from the order the client put together; OrderManager adds the
 * crew, payment, referral, validation and auction settings.
 */
@Keep
public class OrderForCreatingRequest {

    /** How the order is paid automatically: a card, Google Pay, SberPay or QR. */
    @Keep
    public static class AutoPaymentForCreating {
        @SerializedName("card_id")
        private final String cardId;
        @SerializedName("payment_gate")
        private final String paymentGate;
        @SerializedName("pay_system")
        private final String paySystem;

        /**
         * All three values are stored as given, with no checks, so any of them may be null.
         */
        public AutoPaymentForCreating(String cardId, String paymentGate, String paySystem) {
            this.cardId = cardId;
            this.paymentGate = paymentGate;
            this.paySystem = paySystem;
        }
    }

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses = new ArrayList<>();
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    @SerializedName("comment")
    private String comment;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("passenger")
    private String passenger;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    /**
     * Boxed, so an order with no chosen crew group or crew keeps these as null rather than 0.
     */
    @SerializedName("crew_group")
    private Integer crewGroup;
    @SerializedName("crew_id")
    private Integer crewId;
    @SerializedName("cashless")
    private boolean cashless;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    /**
     * Null until setBonusSum is called; that setter takes a primitive, so after the call the field
     * always holds a number.
     */
    @SerializedName("bonus_sum")
    private Double bonusSum;
    @SerializedName("auto_payment")
    private AutoPaymentForCreating autoPayment;
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("partner_id")
    private String partnerId;
    @SerializedName("partner_internal_code")
    private String partnerInternalCode;
    /**
     * The constructor overwrites this true default with the order's own flag, and
     * setNeedCustomValidate can change it again afterwards.
     */
    @SerializedName("need_custom_validate")
    private boolean needCustomValidate = true;
    @SerializedName("is_auction")
    private boolean auction;
    @SerializedName("auction_cost")
    private Double auctionCost;

    /** The estimate of the order's cost, for the bonus sum; not sent. */
    private transient double preliminaryCost;

    public OrderForCreatingRequest(UncreatedOrder order) {
        // Null entries in the draft's address list are skipped, so the sent list can be shorter
        // than the draft's. Each kept address is converted with the second argument true.
        for (AddressBeforeCreating address : order.getAddresses()) {
            if (address != null) {
                addresses.add(new AddressAfterCreating(address, true));
            }
        }
        sourceTimeIsNow = order.isDepartureTimeNow();
        // For an immediate order both time strings are left null and only source_time_is_now is
        // true.
        if (!sourceTimeIsNow) {
            sourceTime = order.getDepartureTimeInStringFormat();
            // Without a departure zone, XXX prints the offset of the formatter's time zone, which
            // for a new SimpleDateFormat is the device default.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            if (order.getDepartureTimezone() != null) {
                // the picked time is the departure zone's clock (as source_time gives it), with that zone's offset
                int offset = order.getDepartureTimezone().getOffset();
                iso = new SimpleDateFormat(String.format(Locale.US, "yyyy-MM-dd'T'HH:mm:ss'%s%02d:%02d'",
                        offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60), Locale.US);
            }
            sourceTimeIso8601 = iso.format(order.getDepartureTimeInDateFormat());
        }
        comment = order.getComment();
        flightNumber = order.getFlightNumber();
        passenger = order.getPassengerName();
        phoneToDial = order.getPhoneToDial();
        needCustomValidate = order.isNeedCustomValidate();
        OrderPreliminaryInfo info = order.getPreliminaryInfo();
        // When there is no preliminary info, or no cost for the selected crew group,
        // preliminaryCost stays 0.
        if (info != null && info.getCostForSelectedCrewGroup() != null) {
            preliminaryCost = info.getCostForSelectedCrewGroup().getCost();
        }
    }

    public double getPreliminaryCost() {
        return preliminaryCost;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public void setCrewGroup(Integer crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setCrewId(Integer crewId) {
        this.crewId = crewId;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public void setAutoPayment(AutoPaymentForCreating autoPayment) {
        this.autoPayment = autoPayment;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPartnerInternalCode(String partnerInternalCode) {
        this.partnerInternalCode = partnerInternalCode;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    public void setAuction(boolean auction) {
        this.auction = auction;
    }

    /**
     * Autoboxed into the Double field, so after this call auction_cost is no longer null.
     */
    public void setAuctionCost(double auctionCost) {
        this.auctionCost = auctionCost;
    }
}
