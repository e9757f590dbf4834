/*
 * Gson model of one client's profile, payment settings and feature flags. Most getters return a
 * field as read; canWorkWithBonuses, getBonusMaxValue and hasEmployees combine fields. The nested
 * Favourite turns its address parts into title and subtitle strings, and Employee holds one family
 * member or employee. Two instances are equal when id and client type match, so changes to
 * balances or flags do not affect set or map lookups.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

/**
 * The client's profile and accounts as the server returns it (data of getClientInfo). One user may
 * have several clients (individual, entity, family); each is one ClientInfo.
 */
@Keep
public class ClientInfo {

    public enum ClientType {
        @SerializedName("individual") INDIVIDUAL,
        @SerializedName("entity") ENTITY
    }

    /** The ways the client may pay for an order. */
    public enum EPaymentType {
        CASH, CASHLESS, BONUS, BANK_CARD
    }

    /** A member of the family account (or an employee of an entity client). */
    @Keep
    public static class Employee {
        /**
         * The public fields and the getters expose the same values; Gson fills them from id, name
         * and phone.
         */
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
        @SerializedName("phone")
        public String phone;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }

    /** A favourite address stored with the client on the server. */
    @Keep
    public static class Favourite {
        @SerializedName("name")
        private String name;
        @SerializedName("city")
        private String city;
        @SerializedName("street")
        private String street;
        @SerializedName("house")
        private String house;
        @SerializedName("point")
        private String point;
        @SerializedName("entrance")
        private String entrance;
        @SerializedName("lat")
        private double latitude;
        @SerializedName("lon")
        private double longitude;

        /**
         * Declared because the full constructor removes the implicit one; Gson uses a no-arg
         * constructor when it builds a Favourite from JSON.
         */
        public Favourite() {
        }

        public Favourite(String name, String city, String street, String house, String point,
                         String entrance, double latitude, double longitude) {
            this.name = name;
            this.city = city;
            this.street = street;
            this.house = house;
            this.point = point;
            this.entrance = entrance;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getName() {
            return name;
        }

        public String getCity() {
            return city;
        }

        public String getStreet() {
            return street;
        }

        public String getHouse() {
            return house;
        }

        public String getPoint() {
            return point;
        }

        public String getEntrance() {
            return entrance;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * True when point is neither null nor empty; street and city are not consulted.
         */
        public boolean isPoi() {
            return !isEmpty(point);
        }

        /**
         * True only when point, street and city are all null or empty. House, entrance and the
         * coordinates are not checked, so a favourite with only a house number or only coordinates
         * still counts as empty.
         */
        public boolean isEmptyAddress() {
            return isEmpty(point) && isEmpty(street) && isEmpty(city);
        }

        /** Street and house. */
        public String getTitle() {
            // Example: street "Lenina" and house "5" give "Lenina, 5"; street null and house "5"
            // give "5"; both missing give an empty string, never null.
            return join(street, house);
        }

        /**
         * Never null: a missing city gives an empty string.
         */
        public String getSubtitle() {
            return city != null ? city : "";
        }

        /**
         * Unlike the other title and subtitle getters, this one can return null, because point is
         * returned as stored.
         */
        public String getTitleFromPoiAddress() {
            return point;
        }

        public String getSubtitleFromPoiAddress() {
            // Nests join twice. Example: street "Lenina", house "5", city "Kazan" give "Lenina, 5,
            // Kazan". With street and house empty, the inner join gives "" and the result is just
            // the city, or "" when city is null too.
            return join(join(street, house), city);
        }

        private static boolean isEmpty(String s) {
            return s == null || s.isEmpty();
        }

        /**
         * Adds the ", " separator only when both parts are non-empty, and drops an empty or null
         * part. An empty first part returns second or "", and an empty second part returns first,
         * so the result is never null.
         */
        private static String join(String first, String second) {
            if (isEmpty(first)) return second != null ? second : "";
            if (isEmpty(second)) return first;
            return first + ", " + second;
        }
    }

    /**
     * Together with clientType, this is the identity used by equals and hashCode.
     */
    @SerializedName("client_id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("birthday")
    private String birthday;
    /**
     * Gson builds ClientInfo through its implicit no-arg constructor, so this initializer runs
     * first and a response without client_type leaves the client INDIVIDUAL.
     */
    @SerializedName("client_type")
    private ClientType clientType = ClientType.INDIVIDUAL;
    @SerializedName("rating")
    private double rating;
    @SerializedName("trips_count")
    private int tripsCount;
    @SerializedName("invited_clients_count")
    private int invitedClientsCount;
    @SerializedName("referrer_bonus_total_sum")
    private double referrerBonusTotalSum;
    @SerializedName("ref_code_for_sharing")
    private String refCodeForSharing;
    @SerializedName("ref_code_from_users")
    private String refCodeFromUsers;
    @SerializedName("ref_code_from_users_used")
    private boolean refCodeFromUsersUsed;
    @SerializedName("uncreated_user")
    private boolean uncreatedUser;
    @SerializedName("payment_gate_owner_id")
    private String paymentGateOwnerId;

    /**
     * In the bonus settings, each use_ flag says whether the amount next to it applies;
     * getBonusLeftValue and getBonusMaxValue read them in pairs.
     */
    @SerializedName("use_bonus")
    private boolean useBonus;
    @SerializedName("bonus_balance")
    private double bonusValue;
    @SerializedName("use_bonus_left")
    private boolean useBonusLeft;
    @SerializedName("bonus_left")
    private double bonusLeft;
    @SerializedName("use_bonus_max")
    private boolean useBonusMax;
    @SerializedName("bonus_max")
    private double bonusMax;
    @SerializedName("use_bonus_sum_rounding")
    private boolean useBonusSumRounding;
    @SerializedName("bonus_sum_rounding")
    private double bonusSumRounding;
    @SerializedName("use_bonus_account_history")
    private boolean useBonusAccountHistory;

    /**
     * The cashless settings follow the same flag-plus-amount pattern, but no getter here combines
     * them, so flag and amount are read separately.
     */
    @SerializedName("use_cashless")
    private boolean useCashlessAccount;
    @SerializedName("cashless_balance")
    private double cashlessValue;
    @SerializedName("use_cashless_left")
    private boolean useCashlessLeft;
    @SerializedName("cashless_left")
    private double cashlessLeft;
    @SerializedName("use_cashless_min_limit")
    private boolean useCashlessMinLimit;
    @SerializedName("cashless_by_default")
    private boolean cashlessByDefault;
    @SerializedName("use_cashless_account_history")
    private boolean useCashlessAccountHistory;
    @SerializedName("cash_denied")
    private boolean cashDenied;
    @SerializedName("use_invoice_for_payment")
    private boolean useInvoiceForPayment;
    @SerializedName("can_refill_balance_by_bank_card")
    private boolean canRefillBalanceByBankCard;
    /**
     * Starts true for the same reason as clientType: when the key is absent the balance stays
     * viewable, and only an explicit false turns it off.
     */
    @SerializedName("taxophone_can_view_balance")
    private boolean taxophoneCanViewBalance = true;

    @SerializedName("use_crew_groups_filter")
    private boolean useCrewGroupsFilter;
    /**
     * No initializer, so this stays null when the key is absent; the same holds for
     * crewOrderBundleTypeFilter, employees and favourites.
     */
    @SerializedName("crew_groups_filter")
    private List<Integer> crewGroupsFilter;
    @SerializedName("default_crew_group")
    private int defaultCrewGroup;
    @SerializedName("crew_order_bundle_type_filter")
    private List<Integer> crewOrderBundleTypeFilter;

    @SerializedName("can_use_special_transport")
    private boolean canUseJaldaTo;
    @SerializedName("can_use_promo_codes")
    private boolean canUsePromoCodes;
    @SerializedName("can_use_referral_codes")
    private boolean canUseReferralCodes;
    @SerializedName("can_use_tips")
    private boolean canUseTips;
    @SerializedName("can_use_auction_orders")
    private boolean canUseAuctionOrders;
    @SerializedName("use_route_transport")
    private boolean useRouteTransport;

    /**
     * These are the family account settings; familyAccountForSimpleUser is also read by
     * canWorkWithBonuses.
     */
    @SerializedName("family_account_for_simple_user")
    private boolean familyAccountForSimpleUser;
    @SerializedName("family_account_for_super_user")
    private boolean familyAccountForSuperUser;
    @SerializedName("family_account_use_bank_card")
    private boolean familyAccountUseBankCard;
    @SerializedName("family_account_use_bonus")
    private boolean familyAccountUseBonus;
    @SerializedName("family_account_use_cashless")
    private boolean familyAccountUseCashless;
    @SerializedName("personal_account")
    private boolean personalAccount;
    @SerializedName("notify_create_order")
    private boolean notifyCreateOrder;
    @SerializedName("notify_finish_order")
    private boolean notifyFinishOrder;
    @SerializedName("employees")
    private List<Employee> employees;

    @SerializedName("favourites")
    private List<Favourite> favourites;
    @SerializedName("use_email_informing")
    private boolean useEmailInforming;
    @SerializedName("disable_sms")
    private boolean disableSMS;
    @SerializedName("disable_callback")
    private boolean disableCallback;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthday() {
        return birthday;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public boolean isIndividualClientType() {
        return clientType == ClientType.INDIVIDUAL;
    }

    public boolean isEntityClientType() {
        return clientType == ClientType.ENTITY;
    }

    public double getRating() {
        return rating;
    }

    public int getTripsCount() {
        return tripsCount;
    }

    public int getInvitedClientsCount() {
        return invitedClientsCount;
    }

    public double getReferrerBonusTotalSum() {
        return referrerBonusTotalSum;
    }

    public String getRefCodeForSharing() {
        return refCodeForSharing;
    }

    public String getRefCodeFromUsers() {
        return refCodeFromUsers;
    }

    public boolean isRefCodeFromUsersUsed() {
        return refCodeFromUsersUsed;
    }

    public boolean isUncreatedUser() {
        return uncreatedUser;
    }

    public String getPaymentGateOwnerId() {
        return paymentGateOwnerId;
    }

    /**
     * The raw server flag; canWorkWithBonuses adds the family-account restriction on top of it.
     */
    public boolean useBonus() {
        return useBonus;
    }

    /**
     * A simple user of a family account also needs family_account_use_bonus. Example: useBonus
     * true, familyAccountForSimpleUser true and familyAccountUseBonus false give false. With
     * familyAccountForSimpleUser false, the result is true whatever familyAccountUseBonus says.
     * useBonus false always gives false.
     */
    public boolean canWorkWithBonuses() {
        return useBonus && (!isFamilyAccountForSimpleUser() || familyAccountUseBonus);
    }

    public double getBonusValue() {
        return bonusValue;
    }

    public boolean useBonusLeft() {
        return useBonusLeft;
    }

    public double getBonusLeft() {
        return bonusLeft;
    }

    /** The bonus amount that must stay on the account, 0 when no such limit is set. */
    public double getBonusLeftValue() {
        return useBonusLeft ? bonusLeft : 0;
    }

    /**
     * Decides whether getBonusMaxValue uses bonusMax or falls back to the balance.
     */
    public boolean useBonusMax() {
        return useBonusMax;
    }

    public double getBonusMax() {
        return bonusMax;
    }

    /**
     * The cap on bonuses for one order: bonus_max when that limit is on, otherwise the whole bonus
     * balance. Example: balance 300 with useBonusMax false gives 300; useBonusMax true with
     * bonusMax 100 gives 100. The bonus_left reserve is not subtracted here.
     */
    public double getBonusMaxValue() {
        return useBonusMax ? bonusMax : bonusValue;
    }

    public boolean isUseBonusSumRounding() {
        return useBonusSumRounding;
    }

    public double getBonusSumRounding() {
        return bonusSumRounding;
    }

    public boolean isUseBonusAccountHistory() {
        return useBonusAccountHistory;
    }

    public boolean isUseCashlessAccount() {
        return useCashlessAccount;
    }

    public double getCashlessValue() {
        return cashlessValue;
    }

    public boolean useCashlessLeft() {
        return useCashlessLeft;
    }

    public double getCashlessLeft() {
        return cashlessLeft;
    }

    public boolean useCashlessMinLimit() {
        return useCashlessMinLimit;
    }

    public boolean useCashlessByDefault() {
        return cashlessByDefault;
    }

    public boolean isUseCashlessAccountHistory() {
        return useCashlessAccountHistory;
    }

    public boolean isCashDenied() {
        return cashDenied;
    }

    public boolean isUseInvoiceForPayment() {
        return useInvoiceForPayment;
    }

    public boolean isCanRefillBalanceByBankCard() {
        return canRefillBalanceByBankCard;
    }

    public boolean isTaxophoneCanViewBalance() {
        return taxophoneCanViewBalance;
    }

    public boolean isUseCrewGroupsFilter() {
        return useCrewGroupsFilter;
    }

    /**
     * May be null (see the field); isUseCrewGroupsFilter is a separate flag and does not guarantee
     * a list.
     */
    public List<Integer> getCrewGroupsFilter() {
        return crewGroupsFilter;
    }

    public int getDefaultCrewGroup() {
        return defaultCrewGroup;
    }

    public List<Integer> getCrewOrderBundleTypeFilter() {
        return crewOrderBundleTypeFilter;
    }

    public boolean isCanUseJaldaTo() {
        return canUseJaldaTo;
    }

    public boolean isCanUsePromoCodes() {
        return canUsePromoCodes;
    }

    public boolean isCanUseReferralCodes() {
        return canUseReferralCodes;
    }

    public boolean isCanUseTips() {
        return canUseTips;
    }

    public boolean canUseAuctionOrders() {
        return canUseAuctionOrders;
    }

    public boolean isUseRouteTransport() {
        return useRouteTransport;
    }

    public boolean isFamilyAccountForSimpleUser() {
        return familyAccountForSimpleUser;
    }

    public boolean isFamilyAccountForSuperUser() {
        return familyAccountForSuperUser;
    }

    public boolean isFamilyAccountUseBankCard() {
        return familyAccountUseBankCard;
    }

    public boolean isFamilyAccountUseBonus() {
        return familyAccountUseBonus;
    }

    public boolean isFamilyAccountUseCashless() {
        return familyAccountUseCashless;
    }

    public boolean isPersonalAccount() {
        return personalAccount;
    }

    public boolean needToNotifyCreateOrder() {
        return notifyCreateOrder;
    }

    public boolean needToNotifyFinishOrder() {
        return notifyFinishOrder;
    }

    /**
     * Returns the field's list reference, possibly null; hasEmployees tests for members without a
     * separate null check.
     */
    public List<Employee> getEmployees() {
        return employees;
    }

    public boolean hasEmployees() {
        // False for both a missing list and an empty one.
        return employees != null && !employees.isEmpty();
    }

    public List<Favourite> getFavourites() {
        return favourites;
    }

    public boolean isUseEmailInforming() {
        return useEmailInforming;
    }

    public boolean isDisableSMS() {
        return disableSMS;
    }

    public boolean isDisableCallback() {
        return disableCallback;
    }

    /** Clients are the same when id and type match. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rejects null and accepts subclasses. A FakeClientInfo, whose id stays 0 and
        // whose type stays INDIVIDUAL, therefore equals any ClientInfo with id 0 and type
        // INDIVIDUAL.
        if (!(o instanceof ClientInfo)) return false;
        ClientInfo other = (ClientInfo) o;
        // Balances, flags, name and lists are ignored, so two snapshots of the same client taken
        // before and after a profile change compare equal.
        return id == other.id && clientType == other.clientType;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, which keeps the hash contract.
        return Objects.hash(id, clientType);
    }
}
