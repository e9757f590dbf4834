package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson payload for the cars-for-order check. CarsForOrderBundle copies it field by field.
 */
@Keep
public class CarsForOrderBundleResponse {
    /**
     * Успешность запроса.
     */
    @SerializedName("success")
    private boolean success;

    /**
     * Время ближайшей возможной подачи в ISO 8601 с данными таймзоны.
     */
    @SerializedName("nearest_available_time_iso8601")
    private String nearestAvailableTime;

    /**
     * Приоритет, с которым должен быть сделан заказ.
     * Обязательно нужно вернуть при создании заказа.
     */
    @SerializedName("priority")
    private int priority;

    /**
     * Длительность.
     */
    @SerializedName("duration")
    private int duration;

    /**
     * Текстовое представление времени начала заказа.
     */
    @SerializedName("start_time_iso8601")
    private String startTimeFromTM;

    /**
     * Разрешён ли ручной выбор машин.
     */
    @SerializedName("can_use_manual_select_mode")
    private boolean canUseManualSelectMode = true;

    /**
     * Если true, то данные на сервере были найдены некорректные.
     */
    @SerializedName("incorrect_data")
    private boolean incorrectData;

    /**
     * Сообщение о некорректных данных.
     */
    @SerializedName("incorrect_data_message")
    private String incorrectDataMsg;

    /**
     * Список машин из ответа сервера.
     */
    @SerializedName("vehicles")
    private List<VehicleItem> vehicles = new ArrayList<>();

    public int getDuration() {
        return duration;
    }

    public String getIncorrectDataMsg() {
        return incorrectDataMsg;
    }

    String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getStartTimeFromTM() {
        return startTimeFromTM;
    }

    List<VehicleItem> getVehicles() {
        return vehicles;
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
}
