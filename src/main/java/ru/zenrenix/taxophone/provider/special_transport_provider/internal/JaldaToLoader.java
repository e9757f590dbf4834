/*
 * Builds the two special transport requests that feed the bundle order flow and turns their
 * answers into models. loadWorkTypes fetches the bundle types and puts every attribute of each
 * type back to its default. loadCarsForOrder reads shared state: the work type and vehicle list
 * held by JaldaToService and the uncreated order held by OrderProvider. It turns them into a
 * CarsForOrderBundleRequest and posts it. Both calls build their query with JaldaToManager.params
 * and pass the answer through JaldaToManager.getData, so any answer without code 0 surfaces as
 * IOException. A work type must be selected in JaldaToService before loadCarsForOrder runs.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import app.format.DateUtils2;
import app.order.OrderProvider;
import app.transport.special.JaldaToService;
import clientinfo.ClientInfoManager;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.RequestedGroup;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/**
 * Loads what a bundle request is built from: the work types, and the vehicles the server can give
 * for the order being built.
 */
public abstract class JaldaToLoader {
    /**
     * One Gson instance serves both static methods; Gson instances can be shared between threads.
     */
    private static final Gson gson = new Gson();

    /**
     * Runs on the calling thread; JaldaToManager.checkAvailability reads an empty result as
     * "special transport unavailable".
     */
    public static List<WorkType> loadWorkTypes(String token, String vtmKey) throws IOException {
        JsonObject data = JaldaToManager.getData(ApiClient.getInstance().get(
                TaxophoneApiParamsKeeper.getOrderBundleTypesRequest(), JaldaToManager.params(token, vtmKey)));
        // Gson returns null here when the answer has no such member, which gives an empty list
        // instead of a failure.
        JsonArray types = data.getAsJsonArray("order_bundle_types");
        if (types == null) {
            return new ArrayList<>();
        }
        // The anonymous TypeToken keeps the element type, so Gson builds WorkType objects rather
        // than generic maps.
        List<WorkType> list = gson.fromJson(types, new TypeToken<List<WorkType>>() {
        }.getType());
        for (WorkType type : list) { // each attribute starts at its default value, as the order's requirements do
            // A type whose "attributes" were absent has a null list and is left as it is.
            if (type.getRequirements() != null) type.getRequirements().forEach(Requirement::restoreDefault);
        }
        return list;
    }

    /**
     * Asks for vehicles for the selected work type, the order's addresses and the vehicles the user
     * kept in the list so far.
     */
    public static CarsForOrderBundle loadCarsForOrder(String token, String vtmKey) throws IOException {
        // Throws before any request is made when nothing is selected, so callers get the same
        // IOException path as for a network failure.
        JaldaToService service = JaldaToService.getInstance();
        WorkType workType = service.getSelectedWorkType();
        if (workType == null) {
            throw new IOException("work type not selected");
        }
        // The order may be null; then no addresses are sent and the start time falls back to the
        // current moment.
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        List<AddressAfterCreating> addresses = new ArrayList<>();
        if (order != null && order.getAddresses() != null) {
            // Null entries are dropped, so the request carries only real points.
            for (AddressBeforeCreating address : order.getAddresses()) {
                if (address != null) {
                    addresses.add(new AddressAfterCreating(address, true));
                }
            }
        }
        // Every time in this request is formatted in this one zone, so kept vehicles and the
        // fallback start share the same offset.
        TaxophoneTimeZone zone = TaxophoneTimeZone.CURRENT;
        List<RequestedGroup> vehicles = new ArrayList<>();
        CarsForOrderBundle current = service.getCarsForBundle();
        if (current != null) {
            for (TransportItem item : current.getTransportItems()) {
                // Items without a crew type are skipped because the request needs its id; a
                // missing start or finish time is sent as null.
                if (item != null && item.crewType != null) {
                    vehicles.add(new RequestedGroup(item.crewType.getCrewTypeId(),
                            item.startTime != null ? DateUtils2.formatIso8601(item.startTime, zone) : null,
                            item.finishTime != null ? DateUtils2.formatIso8601(item.finishTime, zone) : null));
                }
            }
        }
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        // The duration is the one the user chose in WorkType, which stays 0 until set; the client
        // id is null when no client info is loaded.
        CarsForOrderBundleRequest request = new CarsForOrderBundleRequest(workType.getId(),
                order != null ? CreateOrderBundleRequest.convertTimeToIso8601(order) : DateUtils2.formatIso8601(new Date(), zone),
                workType.getDuration(), addresses, vehicles,
                client != null ? client.getId() : null, workType.getRequirements());
        // The request is serialised to a JSON tree for the POST body; getData throws unless the
        // server answers with code 0.
        JsonObject data = JaldaToManager.getData(ApiClient.getInstance().post(
                TaxophoneApiParamsKeeper.findVehiclesForOrderBundleRequest(), JaldaToManager.params(token, vtmKey),
                gson.toJsonTree(request).getAsJsonObject()));
        // The whole "data" object, not one member of it, is mapped onto
        // CarsForOrderBundleResponse.
        return new CarsForOrderBundle(gson.fromJson(data, CarsForOrderBundleResponse.class));
    }
}
