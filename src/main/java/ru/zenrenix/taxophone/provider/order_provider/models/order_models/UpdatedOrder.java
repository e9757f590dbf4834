/*
 * Holds an editable copy of a created order and works out how it differs from the order that
 * OrderProvider reports as active. The @Expose fields are the ones Gson reads and writes under
 * their snake_case names. The other fields keep local edit state, such as pending requirement
 * additions and removals, payment flags and finish-order answers. The addresses list is read by
 * position: slot 0 is the departure, the last slot is the destination and the slots between them
 * are stops, so the destination-index methods add one to skip the departure. ChangeDetector
 * compares this object with the active order, one group of fields at a time.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.format.DateUtils2;

import app.order.OrderProvider;

import requirements.RequirementsRepository;

import app.tracking.CrewTypesCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ordertime.TimeProvider;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import auth.AuthManager;

@Keep
public class UpdatedOrder {

    public static int ERROR = -1;

    public static int SUCCESS = 0;
    public static int ATTR_ERROR = 135;
    @Expose
    @SerializedName("order_id")
    private long orderId;
    @Expose
    @SerializedName("crew_group")
    private Integer crewGroupId;
    @Expose
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @Expose
    @SerializedName("source_time")
    private String sourceTime;
    @Expose
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso;
    @Expose
    @SerializedName("source_time_is_now")
    private Boolean sourceTimeIsNow;

    @Expose
    @SerializedName("flight_number")
    private String flightNumber;
    @Expose
    @SerializedName("comment")
    private String comment;
    @Expose
    @SerializedName("requirements")
    private List<RequirementState> requirementsStates;
    @Expose
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @Expose
    @SerializedName("passenger")
    private String passenger;
    /**
     * Starts as true and is serialized. Both copy constructors carry it over, so a copy keeps the
     * source's choice rather than this default.
     */
    @Expose
    @SerializedName("need_custom_validate")
    private boolean needCustomValidate = true;

    private TaxophoneTimeZone departureTimezone;

    /**
     * Pending requirement edits that have not yet been merged into requirementsStates.
     * addAddedTempAttr and addRemovedTempAttr each take a state out of the other list, so a state
     * sits in at most one of them after either call.
     */
    private List<RequirementState> attrsStatesAdded;
    private List<RequirementState> attrsStatesRemoved;
    private int selectedArrivalIndex;
    private boolean isPrior;
    private boolean useBankCard;
    private boolean useCashless;
    private List<Requirement> finishOrderAnswersAttrs;
    private List<FinishOrderAnswer> finishOrderAnswers;
    private int currentRating;

    /**
     * An inner-class instance, so the detector reads this order's fields through
     * UpdatedOrder.this. Each new UpdatedOrder, copies included, gets its own detector bound to
     * itself.
     */
    private final ChangeDetector comparator = new ChangeDetector();

    public static final String RESULT_MESSAGE_FIELD = "message";
    public static final String RESULT_MESSAGE_INCORRECT_FIELD = "incorrect_field";
    public static final String RESULT_MESSAGE_CAN_CREATE_ORDER = "can_create_order";

    /**
     * Rebuilds addresses and requirementsStates element by element through their copy
     * constructors, so adding or removing entries in a copy does not touch the source lists. The
     * remaining lists (attrsStatesAdded, attrsStatesRemoved and the finish-order ones) are
     * assigned by reference, so the copy and the source share them. A null argument leaves every
     * field at its default.
     */
    public UpdatedOrder(UpdatedOrder updatedOrder) {
        if (updatedOrder != null) {
            orderId = updatedOrder.orderId;
            sourceTime = updatedOrder.sourceTime;
            sourceTimeIso = updatedOrder.sourceTimeIso;

            if (updatedOrder.addresses != null) {
                addresses = new ArrayList<>();
                for (AddressAfterCreating adr : updatedOrder.addresses) {
                    addresses.add(new AddressAfterCreating(adr));
                }
            }
            crewGroupId = updatedOrder.crewGroupId;
            sourceTimeIsNow = updatedOrder.sourceTimeIsNow;
            comment = updatedOrder.comment;
            flightNumber = updatedOrder.flightNumber;

            phoneToDial = updatedOrder.phoneToDial;

            if (updatedOrder.requirementsStates != null) {
                requirementsStates = new ArrayList<>();
                for (RequirementState reqState : updatedOrder.requirementsStates) {
                    requirementsStates.add(new RequirementState(reqState));
                }
            }

            departureTimezone = updatedOrder.departureTimezone;
            attrsStatesAdded = updatedOrder.attrsStatesAdded;
            attrsStatesRemoved = updatedOrder.attrsStatesRemoved;
            selectedArrivalIndex = updatedOrder.selectedArrivalIndex;
            isPrior = updatedOrder.isPrior;
            useBankCard = updatedOrder.useBankCard;
            useCashless = updatedOrder.useCashless;
            finishOrderAnswersAttrs = updatedOrder.finishOrderAnswersAttrs;
            finishOrderAnswers = updatedOrder.finishOrderAnswers;
            currentRating = updatedOrder.currentRating;
            needCustomValidate = updatedOrder.needCustomValidate;
            passenger = updatedOrder.passenger;
        }
    }

    /**
     * A light copy that carries only the id and needCustomValidate. When withoutAddresses is
     * false, it also shares the source's addresses list object, so a later setOrderAddresses clear
     * on either order empties both.
     */
    public UpdatedOrder(UpdatedOrder updatedOrder, boolean withoutAddresses) {
        if (updatedOrder != null) {
            orderId = updatedOrder.orderId;
            needCustomValidate = updatedOrder.needCustomValidate;
            if (withoutAddresses) {
                return;
            }
            addresses = updatedOrder.addresses;
        }
    }

    public UpdatedOrder(long id) {
        this.orderId = id;
    }

    public void setFinishOrderAnswers(List<FinishOrderAnswer> list) {
        this.finishOrderAnswers = list;
    }

    public void setFinishOrderAnswersAttrs(List<Requirement> list) {
        this.finishOrderAnswersAttrs = list;
    }

    public void setSelectedArrivalIndex(int i) {
        this.selectedArrivalIndex = i;
    }

    public List<Requirement> getFinishOrderAnswersAttrs() {
        return this.finishOrderAnswersAttrs;
    }

    public List<FinishOrderAnswer> getFinishOrderAnswers() {
        return this.finishOrderAnswers;
    }

    /**
     * Only a state that is present in requirementsStates and not already marked gets marked as
     * removed. Marking it also takes it out of the added list, which cancels a pending addition. A
     * null state is ignored, but the removed list is still created.
     */
    public void addRemovedTempAttr(RequirementState reqState) {
        if (this.attrsStatesRemoved == null) {
            this.attrsStatesRemoved = new ArrayList<>();
        }
        if (reqState != null && !this.attrsStatesRemoved.contains(reqState)) {
            if (this.requirementsStates != null && this.requirementsStates.contains(reqState)) {
                this.attrsStatesRemoved.add(reqState);
                if (this.attrsStatesAdded != null) {
                    this.attrsStatesAdded.remove(reqState);
                }
            }
        }
    }

    /**
     * A state that is not yet in the added list is appended. If contains already matches it, the
     * values are instead copied into the first entry with the same id, so the stored object keeps
     * its identity. In both cases any pending removal of the state is cancelled.
     */
    public void addAddedTempAttr(RequirementState reqState) {
        if (this.attrsStatesAdded == null) {
            this.attrsStatesAdded = new ArrayList<>();
        }
        if (reqState != null) {
            if (!this.attrsStatesAdded.contains(reqState)) {
                this.attrsStatesAdded.add(reqState);
            } else if (this.attrsStatesAdded.contains(reqState)) {
                for (RequirementState state : this.attrsStatesAdded) {
                    if (state != null && state.getId() == reqState.getId()) {
                        state.setBooleanValue(reqState.getBooleanValue());
                        state.setStringValue(reqState.getStringValue());
                        state.setNumberValue(reqState.getNumberValue());
                        break;
                    }
                }
            }
            if (this.attrsStatesRemoved != null) {
                this.attrsStatesRemoved.remove(reqState);
            }
        }
    }

    /**
     * On an empty list the address lands at index 0, the slot that getDeparture reads. Otherwise a
     * null or empty last slot is overwritten, and a filled one gets the new address appended after
     * it. Example: [A, empty] becomes [A, D], and [A, B] becomes [A, B, D].
     */
    public void addDestinationAddress(AddressBeforeCreating destAddress) {
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        if (this.addresses.isEmpty()) {
            this.addresses.add(new AddressAfterCreating(destAddress, true));
            return;
        }
        AddressAfterCreating lastAddress = this.addresses.get((this.addresses.size() - 1));
        if (lastAddress == null || lastAddress.isEmptyAddress()) {
            this.addresses.set((this.addresses.size() - 1), new AddressAfterCreating(destAddress, true));
        } else {
            this.addresses.add(new AddressAfterCreating(destAddress, true));
        }
    }

    /**
     * Clears the lists in place, so their identity is kept; any copy made by the copy constructor
     * shares these same list objects.
     */
    public void clearTempAttrs() {
        if (this.attrsStatesAdded != null && !this.attrsStatesAdded.isEmpty()) {
            this.attrsStatesAdded.clear();
        }
        if (this.attrsStatesRemoved != null && !this.attrsStatesRemoved.isEmpty()) {
            this.attrsStatesRemoved.clear();
        }
    }

    /**
     * Writes this order's requirement states into the current values of the matching requirements,
     * then marks as removed any state whose requirement is not offered for the chosen crew type.
     * Nothing happens unless states exist and a crew group is set. Crew requirements are filled
     * first; acceleration requirements are filled afterwards from the full list.
     */
    public void clearUnavailableAttrs() {
        List<Requirement> copyCrewRequirements;
        if (this.requirementsStates != null && !this.requirementsStates.isEmpty() && this.crewGroupId != null) {
            RequirementsRepository requirementsRepository = RequirementsRepository.getInstance();
            // A null, zero or unknown crew group resolves to a FakeCrewType, so the repository
            // calls below still get a crew type.
            CrewType usedCrewType = getUsedCrewType();
            copyCrewRequirements = requirementsRepository.getRequirementsCopy(usedCrewType);
            // allRequirements is loaded before clearCrewRequirements runs, so it can be passed
            // back to cacheCrewList at the end of this block.
            List<Requirement> allRequirements = requirementsRepository.loadCrewRequirements(usedCrewType);
            requirementsRepository.clearCrewRequirements(usedCrewType);
            requirementsRepository.addRequirements(usedCrewType, new ArrayList<>(copyCrewRequirements));
            List<Requirement> crewRequirements = requirementsRepository.getCrewRequirements(usedCrewType, false, false);
            if (crewRequirements != null && !crewRequirements.isEmpty()) {
                requirementsLoop:
                for (Requirement requirement : crewRequirements) {
                    for (RequirementState state : this.requirementsStates) {
                        // Acceleration requirements are skipped here and handled by the second
                        // loop. The break at the end of this branch means only the first matching
                        // state is applied to each requirement.
                        if (requirement != null && state != null && !requirement.isAcceleration() && state.isTheSameRequirement(requirement)) {
                            Requirement.Value requirementValue = requirement.getValue();
                            if (requirementValue != null) {
                                Object newValue;
                                switch (requirementValue.getValueType()) {
                                    case BOOL:
                                        newValue = state.getBooleanValue();
                                        break;
                                    case NUM:
                                    case NUM_LIST:
                                        newValue = state.getNumberValue();
                                        break;
                                    case DATE:
                                    case DATE_TIME:
                                        // stored seconds are shifted by the time offset and turned into milliseconds
                                        if (state.getNumberValue() != null) {
                                            // Example: a stored value of 1000 with an offset of
                                            // 100 becomes (1000 - 100) * 1000 = 900000
                                            // milliseconds. A null value skips the requirement
                                            // without touching its current value.
                                            newValue = (state.getNumberValue().longValue() - TimeProvider.getInstance().getTimeOffset()) * 1000L;
                                            break;
                                        } else {
                                            continue requirementsLoop;
                                        }
                                    case ENUM:
                                        List<Requirement.EnumValue> enumList = requirementValue.getTypeEnumValues();
                                        // The number is used as a position in the enum list, and a
                                        // null number means position 0. An index at or past the
                                        // list size skips the requirement, so its current value
                                        // stays unchanged.
                                        int index = state.getNumberValue() != null ? state.getNumberValue().intValue() : 0;
                                        if (index >= enumList.size()) {
                                            continue requirementsLoop;
                                        } else {
                                            newValue = enumList.get(index).getName();
                                            break;
                                        }
                                    case STR:
                                        newValue = state.getStringValue();
                                        break;
                                    default:
                                        // Any other value type leaves the requirement's current
                                        // value as it was.
                                        continue requirementsLoop;
                                }
                                requirementValue.setCurrentValue(newValue);
                            }
                            break;
                        }
                    }
                }
                // Compares against the copy of every requirement (null crew type). A state that
                // matches a non-acceleration requirement missing from this crew's list is marked
                // removed through addRemovedTempAttr, which also cancels a pending addition of it.
                List<Requirement> requirementsCopy = requirementsRepository.getRequirementsCopy(null);
                for (RequirementState state : this.requirementsStates) {
                    for (Requirement requirement : requirementsCopy) {
                        if (requirement != null && state != null && (!requirement.isAcceleration()) && state.isTheSameRequirement(requirement) && !crewRequirements.contains(requirement)) {
                            addRemovedTempAttr(state);
                            break;
                        }
                    }
                }
            }
            requirementsRepository.clearCrewCache();
            requirementsRepository.cacheCrewList(allRequirements);
            List<Requirement> requirements = requirementsRepository.getAllRequirements(Boolean.FALSE);
            if (requirements != null && !requirements.isEmpty()) {
                accelerationLoop:
                for (Requirement requirement : requirements) {
                    for (RequirementState state : this.requirementsStates) {
                        if (requirement != null && state != null && requirement.isAcceleration() && state.isTheSameRequirement(requirement)) {
                            Requirement.Value requirementValue = requirement.getValue();
                            if (requirementValue != null) {
                                Object newValue;
                                // Maps values the same way as the crew loop above, except that
                                // there is no DATE or DATE_TIME case, so those types fall to
                                // default and are skipped.
                                switch (requirementValue.getValueType()) {
                                    case BOOL:
                                        newValue = state.getBooleanValue();
                                        break;
                                    case NUM:
                                    case NUM_LIST:
                                        newValue = state.getNumberValue();
                                        break;
                                    case ENUM:
                                        List<Requirement.EnumValue> enumList = requirementValue.getTypeEnumValues();
                                        int index = state.getNumberValue() != null ? state.getNumberValue().intValue() : 0;
                                        if (index >= enumList.size()) {
                                            continue accelerationLoop;
                                        } else {
                                            newValue = enumList.get(index).getName();
                                            break;
                                        }
                                    case STR:
                                        newValue = state.getStringValue();
                                        break;
                                    default:
                                        continue accelerationLoop;
                                }
                                requirementValue.setCurrentValue(newValue);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The index counts destinations only, so index 0 reads slot 1, right after the departure. Null
     * is returned when the list holds only a departure, when the slot is out of range, or when the
     * slot is null or empty.
     */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        int i = index + 1;
        if (this.addresses != null && this.addresses.size() > 1 && i < this.addresses.size()) {
            AddressAfterCreating addressAfterCreating = this.addresses.get(i);
            if (addressAfterCreating == null || !addressAfterCreating.isNotEmptyAddress()) {
                return null;
            }
            return new AddressBeforeCreating(addressAfterCreating);
        }
        return null;
    }

    public List<AddressAfterCreating> getAddresses() {
        return this.addresses;
    }

    public List<RequirementState> getAttrsAdded() {
        return this.attrsStatesAdded;
    }

    public List<RequirementState> getAttrsRemoved() {
        return this.attrsStatesRemoved;
    }

    public String getComment() {
        return this.comment;
    }

    public ChangeDetector getComparator() {
        return this.comparator;
    }

    public Integer getCrewGroupId() {
        return this.crewGroupId;
    }

    public int getCurrentRating() {
        return this.currentRating;
    }

    /**
     * Returns the live list entry, while getDepartureAddress below wraps it in a new
     * AddressBeforeCreating. Both return null for a missing, null or empty slot 0.
     */
    public AddressAfterCreating getDeparture() {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return null;
        }
        AddressAfterCreating addressAfterCreating = this.addresses.get(0);
        if (addressAfterCreating == null || !addressAfterCreating.isNotEmptyAddress()) {
            return null;
        }
        return addressAfterCreating;
    }

    public AddressBeforeCreating getDepartureAddress() {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return null;
        }
        AddressAfterCreating addressAfterCreating = this.addresses.get(0);
        if (addressAfterCreating == null || !addressAfterCreating.isNotEmptyAddress()) {
            return null;
        }
        return new AddressBeforeCreating(addressAfterCreating);
    }

    /**
     * An unset ISO time falls back to the current moment, so callers never get null.
     */
    public Date getDepartureTimeInDateFormat() {
        if (this.sourceTimeIso == null || this.sourceTimeIso.isEmpty()) {
            return new Date();
        }
        return DateUtils2.isoToCalendar(this.sourceTimeIso).getTime();
    }

    public String getDepartureTimeInStringFormat() {
        // The pattern gives a four-digit year, then two-digit month, day, 24-hour hour, minute and
        // second with no separators. Formatting uses the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return simpleDateFormat.format((this.sourceTimeIso == null || this.sourceTimeIso.isEmpty()) ? new Date() : DateUtils2.isoToCalendar(this.sourceTimeIso).getTime());
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return this.departureTimezone;
    }

    public AddressBeforeCreating getDestinationAddress() {
        // Needs at least two slots, so a departure alone never counts as a destination. Unlike
        // getDestinationAddressAtIndex, this does not check whether the last slot is empty.
        if (this.addresses == null || this.addresses.size() <= 1) {
            return null;
        }
        AddressAfterCreating addressAfterCreating = this.addresses.get((this.addresses.size() - 1));
        if (addressAfterCreating == null) {
            return null;
        }
        return new AddressBeforeCreating(addressAfterCreating);
    }

    public int getDestinationAddressesCount() {
        // Returns 0 when OrderProvider has destinations turned off, even if addresses exist.
        if (!OrderProvider.getInstance().isDestinationEnabled()) {
            return 0;
        }
        if (this.addresses == null || this.addresses.isEmpty()) {
            return 0;
        }
        // All slots after the departure count, with a floor of one. Example: [A] gives max(0, 1) =
        // 1, and [A, B, C] gives 2.
        return Math.max(this.addresses.size() - 1, 1);
    }

    public String getFlightNumber() {
        return this.flightNumber;
    }

    /**
     * Returns null, not an empty list, when there are no addresses. Otherwise it returns copies of
     * the non-null, filled slots in their original order.
     */
    public List<AddressAfterCreating> getNonEmptyAddresses() {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return null;
        }
        ArrayList<AddressAfterCreating> nonEmptyAddresses = new ArrayList<>();
        for (AddressAfterCreating address : this.addresses) {
            if (address != null && address.isNotEmptyAddress()) {
                nonEmptyAddresses.add(new AddressAfterCreating(address));
            }
        }
        return nonEmptyAddresses;
    }

    public String getPassenger() {
        return this.passenger;
    }

    public String getPhoneToDial() {
        return this.phoneToDial;
    }

    public List<RequirementState> getRequirementsStates() {
        return this.requirementsStates;
    }

    public int getSelectedArrivalIndex() {
        return this.selectedArrivalIndex;
    }

    /**
     * A null crew group is reported as -1.
     */
    public int getSelectedCrewType() {
        if (this.crewGroupId != null) {
            return this.crewGroupId;
        }
        return -1;
    }

    public Boolean getSourceTimeIsNow() {
        return this.sourceTimeIsNow;
    }

    public String getSourceTimeIso() {
        return this.sourceTimeIso;
    }

    /**
     * Returns the slots strictly between the departure and the last slot, skipping nulls but
     * keeping empty addresses. Example: four slots give slots 1 and 2; two or fewer slots give an
     * empty list.
     */
    public List<AddressBeforeCreating> getStopsAddress() {
        ArrayList<AddressBeforeCreating> addresses = new ArrayList<>();
        if (this.addresses != null) {
            if (this.addresses.size() <= 2) {
                return addresses;
            }
            int size = this.addresses.size() - 1;
            for (int i = 1; i < size; i++) {
                AddressAfterCreating addressAfterCreating = this.addresses.get(i);
                if (addressAfterCreating != null) {
                    addresses.add(new AddressBeforeCreating(this.addresses.get(i)));
                }
            }
            return addresses;
        }
        return addresses;
    }

    /**
     * Converts every non-null slot, empty ones included, and keeps their order.
     */
    public List<AddressBeforeCreating> getUncreatedAddresses() {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<AddressBeforeCreating> uncreatedAddresses = new ArrayList<>();
        for (AddressAfterCreating address : this.addresses) {
            if (address != null) {
                uncreatedAddresses.add(new AddressBeforeCreating(address));
            }
        }
        return uncreatedAddresses;
    }

    /**
     * Builds the effective requirement list. It starts from requirementsStates, drops the pending
     * removals, copies the values of pending additions with the same id into the matching entries,
     * then appends the additions not already present. The matched entries are the same objects
     * that requirementsStates holds, so their values change there too. A null requirementsStates
     * returns null even when additions are pending.
     */
    public List<RequirementState> getUsedAttrs() {
        if (this.requirementsStates == null) {
            return null;
        }
        ArrayList<RequirementState> usedAttrs = new ArrayList<>();
        if (!this.requirementsStates.isEmpty()) {
            usedAttrs.addAll(this.requirementsStates);
        }
        if (this.attrsStatesRemoved != null && !this.attrsStatesRemoved.isEmpty()) {
            usedAttrs.removeAll(this.attrsStatesRemoved);
        }
        if (this.attrsStatesAdded != null && !this.attrsStatesAdded.isEmpty()) {
            for (RequirementState usedState : usedAttrs) {
                for (RequirementState addedState : this.attrsStatesAdded) {
                    if (usedState.getId() == addedState.getId()) {
                        usedState.setBooleanValue(addedState.getBooleanValue());
                        usedState.setStringValue(addedState.getStringValue());
                        usedState.setNumberValue(addedState.getNumberValue());
                        break;
                    }
                }
            }
            for (RequirementState addedState : this.attrsStatesAdded) {
                if (addedState != null && !usedAttrs.contains(addedState)) {
                    usedAttrs.add(addedState);
                }
            }
        }
        return usedAttrs;
    }

    public CrewType getUsedCrewType() {
        if (this.crewGroupId == null || this.crewGroupId.intValue() == 0) {
            return new FakeCrewType();
        }
        CrewType crewType = CrewTypesCache.getInstance().findCrewType(this.crewGroupId);
        return crewType != null ? crewType : new FakeCrewType();
    }

    /**
     * With a created order, it copies that order's addresses. Without one, it converts the
     * addresses of OrderProvider's uncreated order, and if there is no uncreated order the list
     * ends up empty. In both paths null entries are dropped and an empty last slot is left out.
     * Example: [A, empty, B, empty] becomes [A, empty, B].
     */
    public void initAddresses(CreatedOrder createdOrder) {
        if (createdOrder != null) {
            this.addresses = new ArrayList<>(createdOrder.getAddresses());
        }
        int finisIndex;
        ArrayList<AddressAfterCreating> allAddresses = new ArrayList<>();
        if (createdOrder != null) {
            List<AddressAfterCreating> addresses = createdOrder.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                int count = addresses.size();
                for (int i = 0; i < count; i++) {
                    AddressAfterCreating orderAddress = addresses.get(i);
                    if (orderAddress != null) {
                        // the last address is kept only when it is filled in
                        if (i < count - 1) {
                            allAddresses.add(new AddressAfterCreating(orderAddress));
                        } else if (orderAddress.isNotEmptyAddress()) {
                            allAddresses.add(new AddressAfterCreating(orderAddress));
                        }
                    }
                }
            }
        } else {
            UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                List<AddressBeforeCreating> uncreatedAddresses = uncreatedOrder.getAddresses();
                finisIndex = uncreatedAddresses.size();
                for (int i = 0; i < finisIndex; i++) {
                    AddressBeforeCreating uncreatedAddress = uncreatedAddresses.get(i);
                    if (uncreatedAddress != null) {
                        if (i < finisIndex - 1) {
                            allAddresses.add(new AddressAfterCreating(uncreatedAddress, true));
                        } else if (!uncreatedAddress.isEmptyAddress()) {
                            allAddresses.add(new AddressAfterCreating(uncreatedAddress, true));
                        }
                    }
                }
            }
        }
        // Replaces whatever was assigned above with the filtered list built in this method.
        this.addresses = allAddresses;
    }

    public boolean isPrior() {
        return this.isPrior;
    }

    /**
     * With destinations enabled, this is true from three slots on, meaning the departure, at least
     * one stop and the destination.
     */
    public boolean isStopsExists() {
        return getDestinationAddressesCount() >= 2;
    }

    public boolean isUseBankCard() {
        return this.useBankCard;
    }

    public boolean isUseCashless() {
        return this.useCashless;
    }

    public void removeAddedTempAttr(RequirementState reqState) {
        if (reqState != null && this.attrsStatesAdded != null) {
            this.attrsStatesAdded.remove(reqState);
        }
    }

    /**
     * Destination index 0 maps to list slot 1. An in-range slot is removed, so the later slots
     * shift down by one; a slot past the end leaves the list unchanged.
     */
    public void removeDestinationAddressAtIndex(int index) {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return;
        }
        int i = index + 1;
        if (i != 0 || i != this.addresses.size() - 1) {
            if (i < this.addresses.size()) {
                this.addresses.remove(i);
                return;
            }
            return;
        }
        this.addresses.set(i, null);
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCurrentRating(int currentRating) {
        this.currentRating = currentRating;
    }

    /**
     * Unlike setDepartureAddress, this ignores a null address and leaves slot 0 as it was.
     */
    public void setDepAddress(AddressBeforeCreating departureAddress) {
        if (departureAddress != null) {
            saveDepartureAddress(departureAddress);
        }
    }

    public void setDepartureAddress(AddressBeforeCreating departureAddress) {
        saveDepartureAddress(departureAddress);
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    /**
     * The index is shifted by one past the departure. If the slot is one past the end, the address
     * is appended. If it is further out, null slots pad the list first. Example: with one slot and
     * index 2, slots 1 and 2 become null and slot 3 gets the address. An existing slot is
     * overwritten.
     */
    public void setDestinationAddressAtIndex(AddressBeforeCreating address, int index) {
        int i = index + 1;
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        if (i == this.addresses.size()) {
            this.addresses.add(new AddressAfterCreating(address, true));
        } else {
            // pad with empty slots up to the target position
            while (i >= this.addresses.size()) {
                this.addresses.add(null);
            }
            this.addresses.set(i, new AddressAfterCreating(address, true));
        }
        // Emits true on OrderProvider's updated-order subject after every call, so its subscribers
        // hear of each destination change.
        OrderProvider.getInstance().getUpdatedOrderSubject().onNext(Boolean.valueOf(true));
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    /**
     * Clears the existing list in place rather than replacing it, so any other holder of the same
     * list object sees the new contents. Null entries are skipped.
     */
    public void setOrderAddresses(List<AddressBeforeCreating> nonEmptyAddresses) {
        if (this.addresses != null) {
            this.addresses.clear();
        } else {
            this.addresses = new ArrayList<>();
        }
        if (nonEmptyAddresses != null && !nonEmptyAddresses.isEmpty()) {
            for (AddressBeforeCreating address : nonEmptyAddresses) {
                if (address != null) {
                    this.addresses.add(new AddressAfterCreating(address, true));
                }
            }
        }
    }

    public long getOrderId() {
        return this.orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    /**
     * A null number, or one equal to the stored login, makes the stored login the dial-back phone.
     * Any other number is kept as given.
     */
    public void setPhoneToDial(String phoneToDial) {
        String ownerPhoneNumber = AuthManager.getInstance().getStoredLogin();
        if (phoneToDial != null && !ownerPhoneNumber.equals(phoneToDial)) {
            this.phoneToDial = phoneToDial;
        } else {
            this.phoneToDial = ownerPhoneNumber;
        }
    }

    public void setPrior(boolean isPrior) {
        this.isPrior = isPrior;
    }

    public void setRequirementsStates(List<RequirementState> requirementsStates) {
        this.requirementsStates = requirementsStates;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setSourceTimeIsNow(Boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setSourceTimeIso(String sourceTimeIso) {
        this.sourceTimeIso = sourceTimeIso;
    }

    public void setUseBankCard(boolean useBankCard) {
        this.useBankCard = useBankCard;
    }

    public void setUseCashless(boolean useCashless) {
        this.useCashless = useCashless;
    }

    /**
     * Reports a change when both dial-back phones are set and differ, or when a local passenger is
     * set and differs from the active one, ignoring case. A null active passenger counts as
     * different. Without an active order, it reports no change.
     */
    private boolean checkCallBackPhone() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) {
            return false;
        }
        String callbackPhone = order.getPhoneToDial();
        String passenger = order.getPassenger();
        return (callbackPhone != null && this.phoneToDial != null && !callbackPhone.equals(this.phoneToDial)) || (this.passenger != null && !this.passenger.equalsIgnoreCase(passenger));
    }

    /**
     * Returns false when either comment is null, so setting the comment to null is not reported as
     * a change.
     */
    private boolean checkComment() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) {
            return false;
        }
        String activeComment = order.getComment();
        return (activeComment == null || this.comment == null || activeComment.equals(this.comment)) ? false : true;
    }

    /**
     * Compares only when both the active order and this one are prior orders. Fields 13 and 14 are
     * Calendar.SECOND and Calendar.MILLISECOND, and zeroing them makes times within the same
     * minute count as equal. Calendar.equals also compares calendar settings such as time zone,
     * not just the instant.
     */
    private boolean checkDateTime() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null || !order.isPrior() || !this.isPrior) {
            return false;
        }
        Calendar oldOrderTime = DateUtils2.isoToCalendar(order.getSourceTimeIso());
        oldOrderTime.set(13, 0);
        oldOrderTime.set(14, 0);
        Calendar currentOrderTime = DateUtils2.isoToCalendar(this.sourceTimeIso);
        currentOrderTime.set(13, 0);
        currentOrderTime.set(14, 0);
        return !oldOrderTime.equals(currentOrderTime);
    }

    private boolean checkFlightNumber() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) {
            return false;
        }
        String number = order.getFlightNumber();
        // An active order with no flight number never reports a change.
        return (number == null || number.equals(this.flightNumber)) ? false : true;
    }

    private boolean checkPayments() {
        return false;
    }

    /**
     * Any pending addition or removal counts as a requirements change; values are not compared
     * against the active order.
     */
    private boolean checkRequirements() {
        return (this.attrsStatesAdded != null && !this.attrsStatesAdded.isEmpty()) || (this.attrsStatesRemoved != null && !this.attrsStatesRemoved.isEmpty());
    }

    /**
     * Walking backward and then reversing gives the same order as the input, without its null or
     * empty entries.
     */
    private List<AddressAfterCreating> getCorrectAddresses(List<AddressAfterCreating> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        ArrayList<AddressAfterCreating> correctAddresses = new ArrayList<>();
        for (int i = addresses.size() - 1; i >= 0; i--) {
            AddressAfterCreating address = addresses.get(i);
            if (address != null && address.isNotEmptyAddress()) {
                correctAddresses.add(address);
            }
        }
        Collections.reverse(correctAddresses);
        return correctAddresses;
    }

    /**
     * Puts the new departure into slot 0, or as the only entry when the list is empty, so the
     * destinations and stops after it keep their positions.
     */
    private void saveDepartureAddress(AddressBeforeCreating departureAddress) {
        AddressAfterCreating departure = new AddressAfterCreating(departureAddress, true);
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        if (this.addresses.size() == 0) {
            this.addresses.add(0, departure);
            return;
        }
        AddressAfterCreating oldDepartureAddressAfterCreating = this.addresses.get(0);
        this.addresses.set(0, departure);
        if (oldDepartureAddressAfterCreating != null) {
            AddressAfterCreating currentDepartureAddressAfterCreating = this.addresses.get(0);
            float[] results = new float[3];
            Location.distanceBetween(oldDepartureAddressAfterCreating.getLatitude(), oldDepartureAddressAfterCreating.getLongitude(), currentDepartureAddressAfterCreating.getLatitude(), currentDepartureAddressAfterCreating.getLongitude(), results);
        }
    }

    public class ChangeDetector {
        /**
         * Only the active order's list is filtered through getCorrectAddresses. An empty or null
         * slot in this order's list therefore changes the size and is reported as a change. With
         * equal sizes, it checks membership in both directions, then position by position, so
         * reordered stops also count as changed. Either list being null means no change.
         */
        private boolean isAddressesChanged() {
            CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
            if (activeOrder == null) {
                return false;
            }
            List<AddressAfterCreating> activeAddresses = UpdatedOrder.this.getCorrectAddresses(activeOrder.getAddresses());
            List<AddressAfterCreating> addresses = UpdatedOrder.this.getAddresses();
            if (activeAddresses != null && addresses != null) {
                // The size check is needed before the index loop below, so activeAddresses.get(i)
                // stays in range.
                if (activeAddresses.size() != addresses.size()) {
                    return true;
                }

                long differentCount = activeAddresses.stream()
                        .filter(Objects::nonNull)
                        .filter(address -> !addresses.contains(address))
                        .count();

                if (differentCount > 0) {
                    return true;
                }

                differentCount = addresses.stream()
                        .filter(Objects::nonNull)
                        .filter(address -> !activeAddresses.contains(address))
                        .count();

                if (differentCount > 0) {
                    return true;
                }

                for (int i = 0; i < addresses.size(); i++) {
                    if (!activeAddresses.get(i).equals(addresses.get(i))) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean isCrewGroupChanged() {
            CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
            if (activeOrder == null) {
                return false;
            }
            // A null local crew group is compared as 0.
            int editedCrewGroupId = UpdatedOrder.this.getCrewGroupId() != null ? UpdatedOrder.this.getCrewGroupId() : 0;
            return activeOrder.getCrewGroupId() != editedCrewGroupId;
        }

        /**
         * A null type or no active order always gives false. ALL evaluates its checks in the
         * listed order and stops at the first change. Only ALL includes the flight number check,
         * which has no type of its own.
         */
        public boolean isChanged(OrderChangeType orderChangeType) {
            CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
            if (orderChangeType == null || activeOrder == null) {
                return false;
            }
            switch (orderChangeType) {
                case COMMENT:
                    return UpdatedOrder.this.checkComment();
                case PHONE:
                    return UpdatedOrder.this.checkCallBackPhone();
                case PAYMENTS:
                    return UpdatedOrder.this.checkPayments();
                case ADDRESSES:
                    return isAddressesChanged();
                case CREW_GROUP:
                    return isCrewGroupChanged();
                case REQUIREMENTS:
                    return UpdatedOrder.this.checkRequirements();
                case ORDER_TIME:
                    return UpdatedOrder.this.checkDateTime();
                case ALL:
                    return isCrewGroupChanged() ||
                            isAddressesChanged() ||
                            UpdatedOrder.this.checkComment() ||
                            UpdatedOrder.this.checkCallBackPhone() ||
                            UpdatedOrder.this.checkPayments() ||
                            UpdatedOrder.this.checkDateTime() ||
                            UpdatedOrder.this.checkRequirements() ||
                            UpdatedOrder.this.checkFlightNumber();
            }
            return false;
        }
    }

    public enum OrderChangeType {
        ADDRESSES,
        CREW_GROUP,
        PAYMENTS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        ALL
    }

    /**
     * A plain mutable holder with public fields and no constructor beyond the default one.
     */
    public static final class OrderResult {

        public int code;

        public String message;

        public String incorrectField;

        public boolean valid;
    }
}
