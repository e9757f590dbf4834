/*
 * Fetches a place's time zone from the server and keeps two results in static fields for later
 * synchronous reads: the last zone received and the server-minus-device clock difference.
 * requestTimezone is the only network call; the address and order helpers choose a point and go
 * through it, and zoneAtFirst turns a failure into the cached zone. The Single methods defer the
 * same blocking call until subscription. getOffsetHours and getPreOrderDate read only the cached
 * fields, so they reflect the last successful request, or the device zone and a zero difference
 * before any.
 */
package datetime;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import api.ApiClient;
import app.order.OrderProvider;
import auth.AuthManager;
import io.reactivex.Single;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/**
 * Asks the server (getServerTime) for its time and the time zone of a place, and remembers the
 * last zone and how far the server's clock is from the device's. The answer is
 * {code, data:{time: yyyyMMddHHmmss in that zone, timezone, utc_offset (minutes)}}.
 */
public final class TimezoneResolver {

    private static TaxophoneTimeZone lastZone;
    /** Server time minus device time, in milliseconds. */
    private static long serverTimeDiffMillis;

    private TimezoneResolver() {
    }

    /** The last known zone, else the device's. */
    public static TaxophoneTimeZone getLastZone() {
        return lastZone != null ? lastZone : TaxophoneTimeZone.CURRENT;
    }

    public static int getOffsetHours() {
        // The offset is in minutes, and integer division truncates toward zero, so 330 gives 5 and
        // -210 gives -3.
        return getLastZone().getOffset() / 60;
    }

    public static long getServerTimeDiffMillis() {
        return serverTimeDiffMillis;
    }

    /** The zone at the point (the company's own zone when there is none); fails with IOException. */
    public static TaxophoneTimeZone requestTimezone(Double latitude, Double longitude) throws IOException {
        Map<String, String> params = ApiClient.tokenParams(AuthManager.getInstance().getAccessToken());
        // Coordinates are sent only when both are present and not both zero, so (0, 0) counts as
        // no point and the server answers with the company's zone.
        if (latitude != null && longitude != null && (latitude != 0 || longitude != 0)) {
            params.put("lat", String.valueOf(latitude));
            params.put("lon", String.valueOf(longitude));
        }
        Response<JsonObject> response = ApiClient.getInstance().get(TaxophoneApiParamsKeeper.getServerTimeRequest(), params);
        // A missing response, an HTTP error, a missing body, or a missing or non-zero code all
        // fail the same way, and both cached fields keep their old values.
        if (response == null || !response.isSuccessful() || response.body() == null
                || response.body().get("code") == null || response.body().get("code").getAsInt() != 0) {
            throw new IOException("server time request failed");
        }
        JsonObject data = response.body().getAsJsonObject("data");
        TaxophoneTimeZone zone = new Gson().fromJson(data, TaxophoneTimeZone.class);
        if (data.has("time")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // Reading the zone's wall-clock digits as UTC gives that wall clock as if it were UTC;
            // the next step subtracts the zone offset to get the real instant.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                long serverWallClock = format.parse(data.get("time").getAsString()).getTime();
                // For example, a wall clock of 12:00:00 with utc_offset 180 is 09:00:00 UTC; if
                // the device reads 08:59:30 UTC, the difference is +30000 ms. Without a time
                // field, the previous difference stays.
                serverTimeDiffMillis = serverWallClock - zone.getOffset() * 60000L - System.currentTimeMillis();
            } catch (ParseException e) {
                // A bad time string fails the whole call, so the zone is not cached either.
                throw new IOException(e);
            }
        }
        lastZone = zone;
        return zone;
    }

    private static TaxophoneTimeZone zoneAt(AddressBeforeCreating address) throws IOException {
        return address != null ? requestTimezone(address.getLatitude(), address.getLongitude()) : requestTimezone(null, null);
    }

    private static TaxophoneTimeZone zoneAt(AddressAfterCreating address) throws IOException {
        return address != null ? requestTimezone(address.getLatitude(), address.getLongitude()) : requestTimezone(null, null);
    }

    private static TaxophoneTimeZone zoneAtFirst(List<AddressAfterCreating> addresses) {
        try {
            // Only the first address counts; a null or empty list asks for the company's zone.
            return zoneAt(addresses != null && !addresses.isEmpty() ? addresses.get(0) : null);
        } catch (IOException e) {
            // A network or server failure falls back to the cached zone, or to the device's zone
            // when none has been received.
            return getLastZone();
        }
    }

    /** The zone the state names, else the one at its departure. */
    public static TaxophoneTimeZone getTimezoneFromState(OrderForStateResponse state) {
        // A zone already on the state is used without a request; otherwise a blocking request runs
        // on the calling thread.
        return state.getDepartureTimezone() != null ? state.getDepartureTimezone() : zoneAtFirst(state.getAddresses());
    }

    public static TaxophoneTimeZone getTimezoneFromOrder(CreatedOrder order) {
        return order.getDepartureTimezone() != null ? order.getDepartureTimezone() : zoneAtFirst(order.getAddresses());
    }

    public static TaxophoneTimeZone getTimezoneFromBundle(OrderBundle bundle) {
        return bundle.getDepartureTimezone() != null ? bundle.getDepartureTimezone() : zoneAtFirst(bundle.getAddresses());
    }

    public static TaxophoneTimeZone getUpdatedOrderTimezone(UpdatedOrder order) {
        // Unlike the three methods above, this one accepts a null order and goes straight to the
        // company's zone.
        return order != null && order.getDepartureTimezone() != null ? order.getDepartureTimezone() : zoneAtFirst(order != null ? order.getAddresses() : null);
    }

    /** The zone at the departure of the order being put together. */
    public static Single<TaxophoneTimeZone> resolveOrderTimezone() {
        // Nothing runs until subscription; then the order is read and the request made on the
        // subscribing thread, and an IOException arrives as onError rather than a fallback.
        return Single.fromCallable(() -> {
            UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
            return zoneAt(order != null ? order.getDepartureAddress() : null);
        });
    }

    public static Single<TaxophoneTimeZone> resolveCreatedOrderTimezone() {
        return Single.fromCallable(() -> {
            CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            return zoneAt(order != null ? order.getDepartureAddress() : null);
        });
    }

    /** The company's own zone. */
    public static Single<TaxophoneTimeZone> resolveCurrentTimezone() {
        return Single.fromCallable(() -> requestTimezone(null, null));
    }

    public static Single<TaxophoneTimeZone> resolveItemTimezone(RenviLorItem item) {
        // Resolves to the company's zone, the same as resolveCurrentTimezone.
        return resolveCurrentTimezone();
    }

    /** Now, by the server's clock, as the wall clock of the last known zone. */
    public static Date getPreOrderDate() {
        long now = System.currentTimeMillis() + serverTimeDiffMillis;
        // The shift makes the device's default zone print the instant as the cached zone's wall
        // clock: zone offset 180 on a UTC+5 device gives 10800000 - 18000000 = -7200000 ms.
        long shift = getLastZone().getOffset() * 60000L - TimeZone.getDefault().getOffset(now);
        return new Date(now + shift);
    }
}
