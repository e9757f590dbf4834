/*
 * Builds the client-side view of a server answer about which vehicles can serve an order bundle.
 * It copies the scalar fields from a CarsForOrderBundleResponse and turns its vehicle entries into
 * TransportItem objects. Vehicle conversion reads the current client info, resolves each vehicle's
 * crew group to a crew type and drops any vehicle whose type cannot be resolved. The nearest
 * available time string feeds both the calendar and the time zone accessors, and both throw once
 * it is empty. CreateOrderBundleRequest later reads the transport items back through
 * getTransportItems.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.format.DateUtils2;

import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.internal.CrewTypeResolver;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/**
 * Содержит предварительную информацию (от ТМ) о возможностях выполнения заказа.
 * Также необходимо для создания заказа.
 */
@Keep
public class CarsForOrderBundle {
    /**
     * Длительность.
     */
    private int duration;
    /**
     * Время ближайшей возможной подачи в ISO 8601 с данными таймзоны.
     */
    private String nearestAvailableTime;
    /**
     * Текстовое представление времени начала заказа.
     */
    private String startTimeFromTM;
    /**
     * Успешность запроса.
     */
    private boolean success;
    /**
     * Приоритет, с которым должен быть сделан заказ.
     * Обязательно нужно вернуть при создании заказа.
     */
    private int priority;
    /**
     * Список машин из ответа сервера.
     */
    private List<TransportItem> transportItems = new ArrayList<>();
    /**
     * Разрешён ли ручной выбор машин.
     */
    private boolean canUseManualSelectMode;
    /**
     * Если true, то данные на сервере были найдены некорректные.
     */
    private boolean incorrectData;
    /**
     * Сообщение о некорректных данных.
     */
    private String incorrectDataMsg;

    public CarsForOrderBundle(CarsForOrderBundleResponse response) {
        // A null response leaves every field at its default: success false, priority and duration
        // 0, null strings and an empty transport item list.
        if (response == null) {
            return;
        }

        success = response.isSuccess();
        nearestAvailableTime = response.getNearestAvailableTime();
        priority = response.getPriority();
        duration = response.getDuration();
        startTimeFromTM = response.getStartTimeFromTM();
        canUseManualSelectMode = response.isCanUseManualSelectMode();
        incorrectData = response.isIncorrectData();
        incorrectDataMsg = response.getIncorrectDataMsg();

        List<VehicleItem> vehicleItems = response.getVehicles();
        // Vehicles are converted with the crew group filter turned off, so every resolvable
        // vehicle is kept whatever the client's group list says.
        if (vehicleItems != null && vehicleItems.size() > 0) {
            initCreTypes(vehicleItems, false);
        }
    }

    /**
     * Инициализация списка транспортных машин.
     *
     * @param vehicles     - список машин с сервера.
     * @param filterByList - флаг, указывающий нужно ли использовать список из реквизитов клиента.
     */
    private void initCreTypes(List<VehicleItem> vehicles, boolean filterByList) {
        // Without client info no transport items are built at all, even when the server returned
        // vehicles.
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return;
        }

        List<Integer> allowedCrewGroup = null;
        boolean canUseCrewGroupFilter = clientInfo.isUseCrewGroupsFilter();
        // The group filter counts as active only when the client enables it and supplies a
        // non-empty list; an enabled flag with a null or empty list turns it off. Example: enabled
        // with groups [3, 5] and filterByList true keeps a vehicle of group 5 and skips one of
        // group 4.
        if (canUseCrewGroupFilter) {
            allowedCrewGroup = clientInfo.getCrewGroupsFilter() != null
                    ? Collections.unmodifiableList(clientInfo.getCrewGroupsFilter()) : null;
            canUseCrewGroupFilter = allowedCrewGroup != null && !allowedCrewGroup.isEmpty();
        }

        for (VehicleItem vehicle : vehicles) {
            // This test fails only for null entries, so null vehicles in the server list are
            // skipped.
            if (!(vehicle instanceof VehicleItem)) {
                continue;
            }

            int groupId = vehicle.getCrewGroupId();
            if (canUseCrewGroupFilter && filterByList && !allowedCrewGroup.contains(groupId)) {
                continue;
            }

            // машины добавляются в список независимо от доступности
            boolean isAvailable = vehicle.isAvailable();
            CrewType crewType = CrewTypeResolver.resolveCrewType(groupId);

            CrewInfo crewInfo = new CrewInfo(vehicle);

            // Server times are parsed by DateUtils2.toCalendar; a missing time stays null and is
            // later sent back as null by CreateOrderBundleRequest.
            Date startTime = vehicle.getStartTime() != null ? DateUtils2.toCalendar(vehicle.getStartTime()).getTime() : null;
            Date finishTime = vehicle.getFinishTime() != null ? DateUtils2.toCalendar(vehicle.getFinishTime()).getTime() : null;

            // A vehicle whose crew group id resolves to no crew type is dropped here.
            if (crewType != null) {
                transportItems.add(new TransportItem(crewType, crewInfo, startTime, finishTime, isAvailable));
            }
        }
    }

    public void clearNearestAvailableTime() {
        // An empty string, like null, makes getNearestAvailableCalendar and getTaxophoneTimeZone
        // throw IllegalArgumentException afterwards.
        this.nearestAvailableTime = "";
    }

    public int getDuration() {
        return duration;
    }

    public String getIncorrectDataMsg() {
        return incorrectDataMsg;
    }

    public Calendar getNearestAvailableCalendar() throws IllegalArgumentException {
        // Null and empty strings are both rejected, so callers must catch IllegalArgumentException
        // or check getNearestAvailableTime first.
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }

        return DateUtils2.toCalendar(nearestAvailableTime);
    }

    public String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getStartTimeFromTM() {
        return startTimeFromTM;
    }

    /**
     * Reads the zone out of the same ISO 8601 string, with the same emptiness rule as
     * getNearestAvailableCalendar.
     */
    public TaxophoneTimeZone getTaxophoneTimeZone() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }

        return DateUtils2.parseTimeZone(nearestAvailableTime);
    }

    public List<TransportItem> getTransportItems() {
        // A null list can appear after setTransportItems(null); it is replaced with an empty one
        // so callers such as CreateOrderBundleRequest can call isEmpty without a null check. The
        // internal list itself is returned, so changes made by callers change this bundle.
        if (transportItems == null) {
            transportItems = new ArrayList<>();
        }

        return transportItems;
    }

    public boolean isCanUseManualSelectMode() {
        return canUseManualSelectMode;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Stores the passed list without copying; later changes to it show through getTransportItems.
     */
    public void setTransportItems(List<TransportItem> transportItems) {
        this.transportItems = transportItems;
    }
}
