/*
 * Gson model of one crew type, plus a few fields that do not come from the server. Icon ids from
 * the server select drawables from two parallel arrays, and decode turns them into Bitmaps on each
 * call. The kind enum drives the is...Type checks. index, firstUsualCrewGroupIdx and fake are
 * transient, so Gson neither reads nor writes them, and they are set afterwards through their
 * setters. Equality uses only id, name and kind.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.core.models.Translatable;

/**
 * Crew type (crew group) of the selected company, read from data.crew_groups; name and offer
 * text come from Translatable.
 */
@Keep
public class CrewType extends Translatable {

    /**
     * Kind of the group. The declaration order is the display order of the kinds.
     */
    public enum CrewGroupProperties {
        /**
         * The JSON names map to these constants; reordering the constants changes the display
         * order, not the parsing.
         */
        @SerializedName("normal") NORMAL,
        @SerializedName("super_group") SUPER_GROUP,
        @SerializedName("delivery") DELIVERY,
        @SerializedName("buses") BUSES,
        @SerializedName("partner") PARTNER,
        @SerializedName("frame_partner") FRAME_PARTNER,
        @SerializedName("special_transport") SPECIAL_TRANSPORT
    }

    /** Icons by map icon id (1..12); the 3D one is shown in lists, the flat one on the map. */
    private static final int[] MARKER_IMAGES = {R.drawable.ic_economy_crew, R.drawable.ic_comfort_crew,
            R.drawable.ic_business_crew, R.drawable.ic_minivan_crew, R.drawable.ic_cargo_crew,
            R.drawable.ic_evacuator_crew, R.drawable.ic_special_1, R.drawable.ic_special_2,
            R.drawable.ic_special_3, R.drawable.ic_special_4, R.drawable.ic_special_5, R.drawable.ic_bus};
    /**
     * Must stay parallel to MARKER_IMAGES: decode uses the same icon id index in both, so both
     * arrays need the same length and order.
     */
    private static final int[] IMAGES_3D = {R.drawable.ic_economy_crew_3d, R.drawable.ic_comfort_crew_3d,
            R.drawable.ic_business_crew_3d, R.drawable.ic_minivan_crew_3d, R.drawable.ic_cargo_crew_3d,
            R.drawable.ic_evacuator_crew_3d, R.drawable.ic_special_crew_1_3d, R.drawable.ic_special_crew_2_3d,
            R.drawable.ic_special_crew_3_3d, R.drawable.ic_special_crew_4_3d, R.drawable.ic_special_crew_5_3d,
            R.drawable.ic_bus_3d};

    @SerializedName("id")
    private Integer crewTypeId;
    /**
     * Gson builds CrewType through its implicit no-arg constructor, so a missing
     * crew_group_properties leaves the kind NORMAL.
     */
    @SerializedName("crew_group_properties")
    private CrewGroupProperties crewGroupProperties = CrewGroupProperties.NORMAL;
    @SerializedName("crew_map_icon_id")
    private int crewMapIconId;
    @SerializedName("is_special_transport")
    private boolean jaldaTo;
    @SerializedName("hidden")
    private boolean hidden;
    @SerializedName("no_destination")
    private boolean noDestination;
    @SerializedName("super_group_name")
    private String superGroupName;
    @SerializedName("geo_object_id")
    private int geoObjectId;
    @SerializedName("geo_object_ids")
    private List<Integer> geoObjectIdsList;
    @SerializedName("min_cost")
    private double minCost;
    @SerializedName("min_cost_for_km_format")
    private String minCostForKmFormat;
    @SerializedName("cars")
    private String cars;
    @SerializedName("html_tariff_info")
    private String htmlTariffInfo;
    @SerializedName("img_path")
    private String imgPath;
    @SerializedName("estimate_is_final")
    private boolean estimateIsFinal;
    /**
     * Starts true, so the estimate is shown unless the server sends false.
     */
    @SerializedName("show_estimate")
    private boolean showEstimate = true;
    @SerializedName("use_auction_orders")
    private boolean useAuctionOrders;
    @SerializedName("min_auction_cost")
    private double minAuctionCost;
    @SerializedName("max_auction_cost")
    private double maxAuctionCost;
    @SerializedName("auction_cost_step")
    private double auctionCostStep;
    @SerializedName("use_client_agreement")
    private boolean useClientAgreement;
    @SerializedName("client_agreement_offer_url")
    private String agreementOfferUrl;
    @SerializedName("link_to_partner_site")
    private String linkToPartnerSite;
    @SerializedName("link_to_partner_frame")
    private String linkToPartnerFrame;
    @SerializedName("partner_info")
    private String partnerInfo;

    /** Position in the server list, set by CrewTypeUtils.assignIndices. */
    private transient int index;
    /** Index of the first member of a super group; -1 until computed. */
    private transient int firstUsualCrewGroupIdx = -1;
    /**
     * Transient, so Gson skips it; only setFake changes it, and equals ignores it.
     */
    private transient boolean fake;

    /**
     * Decodes a new Bitmap from resources on every call; nothing is cached here.
     */
    public static Bitmap getMarkerImage(int crewMapIconId) {
        return decode(MARKER_IMAGES, crewMapIconId);
    }

    public static Bitmap get3DImage(int crewMapIconId) {
        return decode(IMAGES_3D, crewMapIconId);
    }

    /** Unknown icon ids show the first icon. */
    private static Bitmap decode(int[] images, int crewMapIconId) {
        // Ids are 1-based. Example: id 3 reads images[2]; id 0, a negative id or 13 falls back to
        // images[0].
        int resId = crewMapIconId >= 1 && crewMapIconId <= images.length ? images[crewMapIconId - 1] : images[0];
        return BitmapFactory.decodeResource(TaxophoneApplication.instance().getResources(), resId);
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    /**
     * crewTypeId is one of the equality fields, so changing it on an instance held in a hash set
     * or map breaks lookups for it.
     */
    public void setCrewTypeId(Integer crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    /**
     * Writes the name inherited from Translatable, which equals and hashCode also read; the same
     * hash caution as setCrewTypeId applies.
     */
    public void setName(String name) {
        this.name = name;
    }

    public CrewGroupProperties getCrewGroupProperties() {
        return crewGroupProperties;
    }

    /**
     * Also part of equality, and it changes every is...Type answer.
     */
    public void setCrewGroupProperties(CrewGroupProperties crewGroupProperties) {
        this.crewGroupProperties = crewGroupProperties;
    }

    public int getCrewMapIconId() {
        return crewMapIconId;
    }

    /**
     * Any int is accepted; out-of-range ids only fall back to the first icon when decoded.
     */
    public void setCrewMapIconId(int crewMapIconId) {
        this.crewMapIconId = crewMapIconId;
    }

    public boolean isJaldaTo() {
        return jaldaTo;
    }

    public void setJaldaTo(boolean jaldaTo) {
        this.jaldaTo = jaldaTo;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isNoDestinationType() {
        return noDestination;
    }

    public String getSuperGroupName() {
        return superGroupName;
    }

    public boolean isSuperGroup() {
        // Only the SUPER_GROUP kind counts; superGroupName is not consulted.
        return crewGroupProperties == CrewGroupProperties.SUPER_GROUP;
    }

    /** A member of a named super group (not the super group entry itself). */
    public boolean isInSuperGroup() {
        // Example: kind NORMAL with superGroupName "Comfort" gives true; kind SUPER_GROUP gives
        // false whatever the name; a null or empty name gives false.
        return !isSuperGroup() && superGroupName != null && !superGroupName.isEmpty();
    }

    public boolean isNormalType() {
        return crewGroupProperties == CrewGroupProperties.NORMAL;
    }

    public boolean isBusType() {
        return crewGroupProperties == CrewGroupProperties.BUSES;
    }

    public boolean isNormalOrBusType() {
        return isNormalType() || isBusType();
    }

    public boolean isDeliveryType() {
        return crewGroupProperties == CrewGroupProperties.DELIVERY;
    }

    public boolean isPartnerType() {
        // Both partner kinds count; PARTNER and FRAME_PARTNER are not told apart here.
        return crewGroupProperties == CrewGroupProperties.PARTNER
                || crewGroupProperties == CrewGroupProperties.FRAME_PARTNER;
    }

    public int getGeoObjectId() {
        return geoObjectId;
    }

    public List<Integer> getGeoObjectIdsList() {
        // Never null. When the list is absent, a fresh empty list is made on each call, so adding
        // to it changes nothing stored.
        return geoObjectIdsList != null ? geoObjectIdsList : new ArrayList<>();
    }

    public double getMinCost() {
        return minCost;
    }

    public String getMinCostForKmFormat() {
        return minCostForKmFormat;
    }

    public String getCars() {
        return cars;
    }

    public String getHtmlTariffInfo() {
        return htmlTariffInfo;
    }

    public String getImgPath() {
        // Never null: a missing path becomes an empty string.
        return imgPath != null ? imgPath : "";
    }

    public boolean isEstimateIsFinal() {
        return estimateIsFinal;
    }

    public void setEstimateIsFinal(boolean estimateIsFinal) {
        this.estimateIsFinal = estimateIsFinal;
    }

    public boolean needToShowEstimate() {
        return showEstimate;
    }

    public boolean canUseAuctionOrders() {
        return useAuctionOrders;
    }

    public double getMinAuctionCost() {
        return minAuctionCost;
    }

    public double getMaxAuctionCost() {
        return maxAuctionCost;
    }

    public double getAuctionCostStep() {
        return auctionCostStep;
    }

    public boolean isUseClientAgreement() {
        return useClientAgreement;
    }

    public String getAgreementOfferUrl() {
        return agreementOfferUrl;
    }

    public String getLinkToPartnerSite() {
        return linkToPartnerSite;
    }

    public String getLinkToPartnerFrame() {
        return linkToPartnerFrame;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    /**
     * Transient, so it is 0 on every object Gson builds until it is set.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Back to -1 whenever an object is rebuilt by Gson, because transient fields are not stored.
     */
    public int getFirstUsualCrewGroupIdx() {
        return firstUsualCrewGroupIdx;
    }

    public void setFirstUsualCrewGroupIdx(int firstUsualCrewGroupIdx) {
        this.firstUsualCrewGroupIdx = firstUsualCrewGroupIdx;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    /** Types are the same when id, name and kind match. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CrewType)) return false;
        CrewType other = (CrewType) o;
        // Transient fields, prices, flags and links are ignored; Objects.equals lets a null id or
        // name equal another null.
        return Objects.equals(crewTypeId, other.crewTypeId) && Objects.equals(name, other.name)
                && crewGroupProperties == other.crewGroupProperties;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals.
        return Objects.hash(crewTypeId, name, crewGroupProperties);
    }
}
