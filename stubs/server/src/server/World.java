package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import static server.Json.arr;
import static server.Json.bool;
import static server.Json.dbl;
import static server.Json.lng;
import static server.Json.obj;
import static server.Json.str;

/**
 * The taxi caller API: users and their codes, the company's reference data, crews that move,
 * orders that are priced, stored and moved through their states as time passes, and what hangs
 * on them (auction, chat, feedback, photos, payments, history). Answers {"code", "data"}.
 */
final class World {
    static final int OK = 0, BAD_REQUEST = 1, NOT_AUTHORIZED = 100, NO_ROUTE = 104, NO_CAR_PHOTO = 107,
            WRONG_CODE = 117, NO_DRIVER_PHOTO = 119, NO_CODE = 121, INVOICE_LIMIT = 162, CANNOT_CANCEL = 169,
            CANNOT_CONNECT = 179, NOT_FOUND = 2, CREW_UNAVAILABLE = 114, CREW_NOT_FOUND = 115, INSUFFICIENT_FUNDS = 122,
            INSUFFICIENT_DATA = 139, NEGATIVE_BALANCE = 140, UNKNOWN_PROMO = 110;
    static final String[] STATES = {"new", "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside", "finished"};
    static final long CODE_LIFETIME = 10 * 60_000L;
    static final long BID_MILLIS = 2 * 60_000L; // how long a driver's auction bid stands
    static final double CAR_SPEED = 9; // m/s in town

    final JsonObject company;
    final Geo geo;
    final Gate gate;
    final long stepMillis;
    final long startedAt = System.currentTimeMillis();
    final Random random = new Random(7);
    final SecureRandom secure = new SecureRandom();

    final Map<String, User> usersByPhone = new LinkedHashMap<>();
    final Map<String, User> usersByToken = new LinkedHashMap<>();
    final Map<String, String[]> codes = new LinkedHashMap<>(); // phone -> {code, expiry}
    final Map<String, String> lastCodes = new LinkedHashMap<>();
    final List<Crew> crews = new ArrayList<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<String, Long> ordersByGuid = new LinkedHashMap<>();
    final List<JsonObject> roadEvents = new ArrayList<>();
    final Map<Long, Bundle> bundles = new LinkedHashMap<>();
    long nextUserId = 1000, nextOrderId = 5000, nextId = 1;

    static final class User {
        long id;
        String phone, token, password, name = "", email = "";
        double balance, bonus, creditLimit = 5000, invoiced;
        Long employeeId;
        final List<JsonObject> family = new ArrayList<>();
        final List<JsonObject> operations = new ArrayList<>();
        final List<String> usedPromo = new ArrayList<>();
        String referralCode;
        final JsonObject profile = new JsonObject();
        final List<JsonObject> promoEntries = new ArrayList<>();
    }

    static final class Crew {
        long id, carId, driverId;
        int group;
        String mark, model, color, number, driverName, driverPhone, state = "free";
        double rating, lat, lon, homeLat, homeLon, direction;
        Long orderId;
        final List<double[]> keyPoints = new ArrayList<>(); // lat, lon, time, direction
    }

    static final class Order {
        long id, clientId, createTime, stateSince, sourceTime, finishTime;
        String guid, state = "new", comment, phoneToDial, passenger, flightNumber, abortReason, clientComment, promoCode;
        int group;
        boolean isNow = true, auction, clientComing, confirmed, deletedFromHistory, connected;
        JsonArray addresses, attributes;
        JsonObject paymentDetails, feedback, autoPayment;
        Crew crew;
        Long wantedCrew, bundleId, employeeId;
        double cost, distance, penalty;
        Integer cancelReason;
        final Map<Long, Double> bids = new LinkedHashMap<>();
        final Map<Long, Long> bidTimes = new LinkedHashMap<>(); // when each bid was made
        final Map<String, Long> stateTimes = new LinkedHashMap<>();
        final Map<Integer, String> photos = new LinkedHashMap<>();
        final List<JsonObject> chat = new ArrayList<>();
        final List<JsonObject> receipts = new ArrayList<>();
        long readMessageId;
        final List<double[]> track = new ArrayList<>();
        double[] moveFrom;
    }

    static final class Bundle {
        long id, clientId, typeId, createTime, start, hours;
        String comment;
        boolean cancelled;
        JsonArray addresses;
        final List<Long> orderIds = new ArrayList<>();
    }

    /** Where the plain HTTP port serves documents (the agreement PDFs), set once that port is open. */
    String documentsBase = "";

    World(JsonObject company, Geo geo, Gate gate, long stepMillis) {
        this.company = company;
        this.geo = geo;
        this.gate = gate;
        this.stepMillis = stepMillis;
        placeCrews();
    }

    // region crews

    private void placeCrews() {
        // The crews here are generated at start from the company data's crew groups and cities,
        // using a fixed random seed. Each run over the same data therefore places them the same
        // way, whereas a real taxi service's crews are its drivers and their reported positions.
        String[][] cars = {{"Kia", "Rio", "белый", "#f5f5f5"}, {"Hyundai", "Solaris", "серый", "#8a8a8a"},
                {"Skoda", "Octavia", "синий", "#2050a0"}, {"Toyota", "Camry", "чёрный", "#202020"},
                {"Volkswagen", "Polo", "красный", "#b02020"}, {"Lada", "Vesta", "зелёный", "#208040"}};
        String[] names = {"Иван", "Пётр", "Сергей", "Алексей", "Андрей", "Олег", "Максим", "Дмитрий"};
        long id = 1;
        for (JsonElement g : company.getAsJsonArray("crew_groups")) {
            JsonObject group = g.getAsJsonObject();
            for (JsonElement cityId : group.getAsJsonArray("geo_object_ids")) {
                JsonObject city = city(cityId.getAsInt());
                int count = group.get("crew_count").getAsInt();
                for (int i = 0; i < count; i++, id++) {
                    Crew c = new Crew();
                    c.id = id;
                    c.carId = 100 + id;
                    c.driverId = 200 + id;
                    c.group = group.get("id").getAsInt();
                    String[] car = cars[(int) (id % cars.length)];
                    c.mark = car[0];
                    c.model = car[1];
                    c.color = car[2];
                    c.number = String.format("А%03dМР77", 100 + id);
                    c.driverName = names[(int) (id % names.length)];
                    c.driverPhone = String.format("+7900%07d", id);
                    c.rating = 4 + (id % 10) / 10.0;
                    double u = random.nextDouble(), r = Math.min(3000, city.get("radius").getAsDouble() / 3) * u * u; // denser near the centre, as a city's taxis stand
                    double a = random.nextDouble() * 2 * Math.PI;
                    c.homeLat = city.get("latitude").getAsDouble() + r * Math.cos(a) / 111_000;
                    c.homeLon = city.get("longitude").getAsDouble() + r * Math.sin(a) / (111_000 * Math.cos(Math.toRadians(c.homeLat)));
                    c.lat = c.homeLat;
                    c.lon = c.homeLon;
                    c.direction = random.nextInt(360);
                    crews.add(c);
                }
            }
        }
    }

    JsonObject city(int id) {
        for (JsonElement e : company.getAsJsonArray("cities")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return company.getAsJsonArray("cities").get(0).getAsJsonObject();
    }

    JsonObject crewGroup(int id) {
        for (JsonElement e : company.getAsJsonArray("crew_groups")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private long lastMove = System.currentTimeMillis();

    /** Moves the world on to now: free crews drive about, orders change state when their time has come. */
    void update(long now) {
        double seconds = (now - lastMove) / 1000.0;
        if (seconds >= 1) {
            lastMove = now;
            for (Crew c : crews) {
                if (c.orderId == null) {
                    // a free crew drives a little and turns back towards its home area when it strays
                    double step = Math.min(seconds, 60) * CAR_SPEED * 0.5;
                    if (Json.distance(c.lat, c.lon, c.homeLat, c.homeLon) > 1500) {
                        c.direction = Json.bearing(c.lat, c.lon, c.homeLat, c.homeLon);
                    } else {
                        c.direction = (c.direction + random.nextInt(61) - 30 + 360) % 360;
                    }
                    move(c, step, now);
                }
            }
        }
        for (Order o : orders.values()) advance(o, now);
    }

    private void move(Crew c, double metres, long now) {
        double d = Math.toRadians(c.direction);
        c.lat += metres * Math.cos(d) / 111_000;
        c.lon += metres * Math.sin(d) / (111_000 * Math.cos(Math.toRadians(c.lat)));
        keyPoint(c, now);
    }

    private void moveTo(Crew c, double lat, double lon, long now) {
        if (Json.distance(c.lat, c.lon, lat, lon) > 1) c.direction = Json.bearing(c.lat, c.lon, lat, lon);
        c.lat = lat;
        c.lon = lon;
        keyPoint(c, now);
    }

    private void keyPoint(Crew c, long now) {
        c.keyPoints.add(new double[]{c.lat, c.lon, now, c.direction});
        while (c.keyPoints.size() > 20) c.keyPoints.remove(0);
    }

    JsonObject crewJson(Crew c, double[] to) {
        JsonObject o = obj("crew_id", c.id, "crew_group_id", c.group, "car_id", c.carId, "car_mark", c.mark,
                "car_model", c.model, "car_color", c.color, "car_number", c.number, "driver_id", c.driverId,
                "driver_name", c.driverName, "driver_phone", c.driverPhone, "rating", c.rating, "state", c.state,
                "lat", c.lat, "lon", c.lon, "direction", (int) c.direction, "passengers_places", 4,
                "platform_crew_id", String.valueOf(c.id));
        if (to != null) {
            double d = Json.distance(c.lat, c.lon, to[0], to[1]);
            o.addProperty("distance", Math.round(d));
            o.addProperty("source_time", Math.max(1, Math.round(d * 1.3 / CAR_SPEED / 60)));
        }
        return o;
    }

    JsonArray keyPointsJson(Crew c, long since) {
        JsonArray a = new JsonArray();
        double previous = -1;
        for (double[] p : c.keyPoints) {
            if (p[2] > since) {
                a.add(obj("lat", p[0], "lon", p[1], "time", Json.orderTime((long) p[2]), "direction", (int) p[3],
                        "duration", previous < 0 ? 0 : (long) (p[2] - previous)));
            }
            previous = p[2];
        }
        return a;
    }

    private double[] pin;

    /**
     * Clients look for crews around their pin: when the pin moves far (another part of town or
     * another city), the free crews of that city take up work around it, each at its own distance, more of them
     * near it (the nearest within the few hundred metres a map shows at its start).
     */
    private void followPin(double[] at) {
        if (at == null || pin != null && Json.distance(pin[0], pin[1], at[0], at[1]) < 5_000) return;
        pin = at;
        for (Crew c : crews) {
            if (c.orderId != null) continue;
            double u = random.nextDouble(), r = 150 + 2_650 * u * u, a = random.nextDouble() * 2 * Math.PI;
            c.homeLat = at[0] + r * Math.cos(a) / 111_000;
            c.homeLon = at[1] + r * Math.sin(a) / (111_000 * Math.cos(Math.toRadians(at[0])));
            c.lat = c.homeLat;
            c.lon = c.homeLon;
            c.keyPoints.clear();
            keyPoint(c, System.currentTimeMillis());
        }
    }

    /** Free crews of a group nearest to a point, closest first. */
    List<Crew> nearCrews(double[] at, Integer group, double radius, boolean withBusy) {
        followPin(at);
        List<Crew> list = new ArrayList<>();
        for (Crew c : crews) {
            if ((group == null || c.group == group) && (withBusy || c.orderId == null)
                    && (at == null || Json.distance(c.lat, c.lon, at[0], at[1]) <= radius)) list.add(c);
        }
        if (at != null) list.sort(Comparator.comparingDouble(c -> Json.distance(c.lat, c.lon, at[0], at[1])));
        return list;
    }

    // endregion

    // region orders

    double[] source(Order o) {
        return o.addresses.size() > 0 ? Json.point(o.addresses.get(0).getAsJsonObject()) : null;
    }

    List<double[]> points(JsonArray addresses) {
        List<double[]> list = new ArrayList<>();
        if (addresses != null) {
            for (JsonElement e : addresses) {
                double[] p = e.isJsonObject() ? Json.point(e.getAsJsonObject()) : null;
                if (p != null && (p[0] != 0 || p[1] != 0)) list.add(p); // 0,0: a blank address (no departure yet)
            }
        }
        return list;
    }

    /** Road distance estimate in metres along the addresses. */
    double routeLength(List<double[]> pts) {
        double d = 0;
        for (int i = 1; i < pts.size(); i++) d += Json.distance(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]) * 1.3;
        return d;
    }

    /** The tariff: boarding, per km, per minute on the way, plus the chosen options; a prior order at night costs a fifth more. */
    double price(int group, List<double[]> pts, JsonArray attributes, long sourceTime) {
        JsonObject g = crewGroup(group);
        if (g == null) return 0;
        double metres = routeLength(pts);
        double cost = g.get("min_cost").getAsDouble() + g.get("km_cost").getAsDouble() * metres / 1000
                + g.get("minute_cost").getAsDouble() * metres / CAR_SPEED / 60;
        if (attributes != null) {
            for (JsonElement e : attributes) {
                JsonObject a = e.getAsJsonObject();
                JsonObject prop = prop(a.has("id") ? a.get("id").getAsInt() : -1);
                boolean on = a.has("bool_value") ? a.get("bool_value").getAsBoolean() : a.has("num_value") && a.get("num_value").getAsDouble() != 0;
                if (prop != null && on && prop.has("cost")) cost += prop.get("cost").getAsDouble();
            }
        }
        int hour = java.time.Instant.ofEpochMilli(sourceTime).atZone(Json.ZONE).getHour();
        if (hour < 6 && sourceTime > System.currentTimeMillis()) cost *= 1.2; // a ride now costs the same at any hour
        return Math.max(g.get("min_cost").getAsDouble(), Math.round(cost));
    }

    JsonObject prop(int id) {
        for (JsonElement e : company.getAsJsonArray("crew_props")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private void setState(Order o, String state, long now) {
        o.state = state;
        o.stateSince = now;
        o.stateTimes.put(state, now);
    }

    /** Moves one order on to now. Each state lasts one step; the crew drives to the client and then along the route. */
    void advance(Order o, long now) {
        // Orders move on by the clock alone: each state lasts a fixed number of steps, and the
        // crew's position is interpolated along the addresses. This differs from a real dispatch,
        // where the driver's own actions change the order's state and position.
        for (int guard = 0; guard < 10; guard++) {
            long due = o.stateSince + stepMillis;
            switch (o.state) {
                case "new":
                case "in_queue": {
                    if (!o.isNow && now < o.sourceTime - 15 * 60_000L) return;
                    if (o.auction) {
                        collectBids(o, now);
                        return;
                    }
                    if (now < due && o.state.equals("new")) return;
                    Crew c = pickCrew(o);
                    if (c == null) {
                        if (!o.state.equals("in_queue")) setState(o, "in_queue", Math.max(due, o.stateSince));
                        return;
                    }
                    assign(o, c, Math.max(due, o.stateSince));
                    break;
                }
                case "crew_assigned":
                    if (now < due) return;
                    setState(o, "moving_to_source_address", due);
                    o.moveFrom = new double[]{o.crew.lat, o.crew.lon};
                    break;
                case "moving_to_source_address": {
                    double[] s = source(o);
                    long arrive = o.stateSince + 2 * stepMillis;
                    if (now < arrive) {
                        drive(o, s, (double) (now - o.stateSince) / (arrive - o.stateSince), now);
                        return;
                    }
                    if (s != null) moveTo(o.crew, s[0], s[1], arrive);
                    setState(o, "crew_at_place", arrive);
                    break;
                }
                case "crew_at_place":
                    if (now < due) return;
                    setState(o, "client_inside", due);
                    o.track.clear();
                    break;
                case "client_inside": {
                    List<double[]> pts = points(o.addresses);
                    long end = o.stateSince + 2 * stepMillis;
                    if (now < end) {
                        along(o, pts, (double) (now - o.stateSince) / (end - o.stateSince), now);
                        return;
                    }
                    along(o, pts, 1, end);
                    finish(o, end);
                    return;
                }
                default:
                    return;
            }
        }
    }

    /** Puts the crew at the given part of its way from where it took the order to the client. */
    private void drive(Order o, double[] to, double part, long now) {
        if (to == null || o.moveFrom == null) return;
        double f = Math.min(1, part);
        moveTo(o.crew, o.moveFrom[0] + (to[0] - o.moveFrom[0]) * f, o.moveFrom[1] + (to[1] - o.moveFrom[1]) * f, now);
    }

    /** Puts the crew at the given part of the way along the addresses and records the order's track. */
    private void along(Order o, List<double[]> pts, double part, long now) {
        if (pts.size() < 2) return;
        double total = routeLength(pts), want = total * Math.min(1, part), done = 0;
        for (int i = 1; i < pts.size(); i++) {
            double leg = Json.distance(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]) * 1.3;
            if (done + leg >= want || i == pts.size() - 1) {
                double f = leg == 0 ? 1 : Math.min(1, (want - done) / leg);
                moveTo(o.crew, pts.get(i - 1)[0] + (pts.get(i)[0] - pts.get(i - 1)[0]) * f,
                        pts.get(i - 1)[1] + (pts.get(i)[1] - pts.get(i - 1)[1]) * f, now);
                break;
            }
            done += leg;
        }
        o.track.add(new double[]{o.crew.lat, o.crew.lon, now});
    }

    private Crew pickCrew(Order o) {
        if (o.wantedCrew != null && o.wantedCrew > 0) {
            for (Crew c : crews) if (c.id == o.wantedCrew && c.orderId == null) return c;
        }
        List<Crew> near = nearCrews(source(o), o.group, 10_000, false);
        return near.isEmpty() ? null : near.get(0);
    }

    private void assign(Order o, Crew c, long when) {
        o.crew = c;
        c.orderId = o.id;
        c.state = "busy";
        o.bids.clear();
        setState(o, "crew_assigned", when);
    }

    /**
     * Nearby free crews of the group offer their price for an auction order, which stays new (the app shows bids on
     * a new order); a bid (or a rejected one) lasts BID_MILLIS, then the crew may bid again.
     */
    private void collectBids(Order o, long now) {
        o.bids.keySet().removeIf(id -> now - o.bidTimes.get(id) > BID_MILLIS);
        for (Crew c : nearCrews(source(o), o.group, 5_000, false)) {
            if (!o.bids.containsKey(c.id) && now - o.bidTimes.getOrDefault(c.id, 0L) > BID_MILLIS && o.bids.size() < 5) {
                double step = crewGroup(o.group).get("auction_cost_step").getAsDouble();
                o.bids.put(c.id, o.cost + step * (o.bids.size()));
                o.bidTimes.put(c.id, now);
            }
        }
    }

    private void finish(Order o, long when) {
        setState(o, "finished", when);
        o.finishTime = when;
        Crew c = o.crew;
        c.orderId = null;
        c.state = "free";
        User u = userById(o.clientId);
        if (u != null) {
            double bonusUse = 0;
            if (o.paymentDetails != null && bool(Map.of(), o.paymentDetails, "client_use_bonus")) { // with no bonus_sum, up to the cost
                bonusUse = Math.min(u.bonus, Math.min(o.cost, dbl(Map.of(), o.paymentDetails, "bonus_sum", o.cost)));
                if (!o.paymentDetails.has("bonus_sum")) o.paymentDetails.addProperty("bonus_sum", bonusUse); // the bill's
            }
            long earned = Math.round(o.cost * 0.05);
            u.bonus = u.bonus - bonusUse + earned;
            boolean cashless = o.paymentDetails != null && bool(Map.of(), o.paymentDetails, "cashless");
            if (cashless) {
                u.balance -= o.cost - bonusUse;
                operation(u, -(o.cost - bonusUse), "order_payment", o.id, "Оплата заказа " + o.id, when);
            }
            if (bonusUse > 0) operation(u, -bonusUse, "order_payment", o.id, "Оплата бонусами", when, true);
            operation(u, earned, "other", o.id, "Бонус за заказ " + o.id, when, true);
            if (o.autoPayment != null && "card".equals(str(Map.of(), o.autoPayment, "pay_system"))) {
                gate.chargeOrder(String.valueOf(u.id), str(Map.of(), o.autoPayment, "card_id"), o.id, o.cost - bonusUse);
            }
        }
    }

    /** One entry of the client's account history: kind is the app's oper_kind, sum signed (receipt when positive). */
    void operation(User u, double sum, String kind, Long orderId, String description, long when) {
        operation(u, sum, kind, orderId, description, when, false);
    }

    /** An entry of the client's bonus account (bonus) or cashless account history. */
    void operation(User u, double sum, String kind, Long orderId, String description, long when, boolean bonus) {
        if (sum == 0) return;
        u.operations.add(obj("oper_id", nextId++, "create_time", Json.orderTime(when), "sum", String.valueOf(Math.abs(sum)),
                "oper_type", sum > 0 ? "receipt" : "expense", "order_id", orderId, "oper_kind", kind, "description", description,
                "balance", bonus ? u.bonus : u.balance, "account_kind", bonus ? "bonus" : "cashless"));
    }

    User userById(long id) {
        for (User u : usersByPhone.values()) if (u.id == id) return u;
        return null;
    }

    JsonObject orderJson(Order o, boolean withTrack, long trackSince, boolean crewTracks) {
        long now = System.currentTimeMillis();
        int offset = Json.ZONE.getRules().getOffset(java.time.Instant.ofEpochMilli(now)).getTotalSeconds() / 60;
        long inside = o.stateTimes.getOrDefault("client_inside", 0L);
        boolean cashless = o.paymentDetails != null && bool(Map.of(), o.paymentDetails, "cashless");
        JsonObject j = obj("order_id", o.id, "state", o.state, "addresses", o.addresses, "crew_group", o.group,
                "source_time", Json.orderTime(o.sourceTime), "source_time_iso8601", Json.iso(o.sourceTime),
                "is_prior", !o.isNow, "is_really_prior", !o.isNow && o.sourceTime - o.createTime > 15 * 60_000L,
                "prior_to_current_before_minutes", 15, "create_time", Json.orderTime(o.createTime),
                "timezone", obj("timezone", Json.ZONE.getId(), "utc_offset", offset), "is_taxophone_order", true,
                "tm_key", company.getAsJsonObject("company").get("tm_key"), "comment", o.comment,
                "abort_reason", o.abortReason, "flight_number", o.flightNumber, "attribute_values", o.attributes,
                "client_id", o.clientId, "client_name", name(o.clientId), "client_type", "individual",
                "phone_to_dial", o.phoneToDial, "passenger", o.passenger, "employee_id", o.employeeId,
                "employee_name", o.employeeId == null ? null : String.valueOf(o.employeeId),
                "order_ownership", o.employeeId == null ? "normal" : "family_member", "is_prize", false,
                "unread_messages_count", unread(o), "max_driver_read_message_id", o.readMessageId,
                "can_chat", o.crew != null && !o.state.equals("finished") && !o.state.equals("aborted"),
                "bill", bill(o, inside == 0 ? 0 : ((o.finishTime > 0 ? o.finishTime : now) - inside) / 1000, cashless),
                "auto_payment", autoPayment(o), "use_penalty", o.penalty > 0, "is_auction", o.auction,
                "free_waiting_time", crewGroup(o.group).get("free_waiting_time").getAsInt(),
                "waiting_minute_cost", crewGroup(o.group).get("waiting_minute_cost").getAsDouble(),
                "fiscal_operations", arr(o.receipts), "bundle_id", o.bundleId, "promo_code", o.promoCode);
        if (o.finishTime > 0) {
            j.addProperty("finish_time", Json.orderTime(o.finishTime));
            j.addProperty("finish_time_iso8601", Json.iso(o.finishTime));
        }
        for (Map.Entry<String, Long> t : o.stateTimes.entrySet()) {
            if (!t.getKey().equals("finished")) j.addProperty(t.getKey() + "_time_iso8601", Json.iso(t.getValue()));
        }
        if (o.stateTimes.containsKey("crew_at_place")) {
            j.addProperty("waiting_start_time", Json.orderTime(o.stateTimes.get("crew_at_place")));
            j.addProperty("at_place_time_iso8601", Json.iso(o.stateTimes.get("crew_at_place")));
        }
        if (o.feedback != null) {
            JsonObject f = o.feedback.deepCopy();
            JsonArray photos = new JsonArray();
            for (Integer n : o.photos.keySet()) photos.add(obj("number", n, "available", true));
            f.add("photos", photos);
            j.add("feedback", f);
        }
        if (o.crew != null) {
            j.add("crew_info", crewJson(o.crew, source(o)));
            if (o.state.equals("crew_assigned") || o.state.equals("moving_to_source_address")) {
                double[] s = source(o);
                j.add("route_to_source_address", arr(List.of(obj("lat", o.crew.lat, "lon", o.crew.lon), obj("lat", s[0], "lon", s[1]))));
            }
        }
        JsonArray drivers = new JsonArray();
        for (Map.Entry<Long, Double> b : o.bids.entrySet()) {
            Crew c = crewById(b.getKey());
            JsonObject d = crewJson(c, source(o));
            d.addProperty("driver_cost", b.getValue());
            d.addProperty("offer_time", Json.orderTime(o.bidTimes.get(b.getKey())));
            d.addProperty("timeout", Json.orderTime(o.bidTimes.get(b.getKey()) + BID_MILLIS));
            drivers.add(d);
        }
        j.add("auction_drivers", drivers);
        if (withTrack) {
            JsonArray track = new JsonArray();
            for (double[] p : o.track) if (p[2] > trackSince) track.add(obj("lat", p[0], "lon", p[1], "time", Json.orderTime((long) p[2])));
            j.add("track", track);
        }
        if (crewTracks && o.crew != null) {
            j.add("crew_tracks", obj("crew_id", o.crew.id, "crew_group_id", o.crew.group, "state", o.crew.state,
                    "crew_key_points", keyPointsJson(o.crew, trackSince)));
        }
        return j;
    }

    /**
     * The bill: the sums the client split the cost into (setOrderPaymentDetails); without them the
     * whole cost is cash, or cashless when the order was made so.
     */
    private JsonObject bill(Order o, long tripTime, boolean cashless) {
        JsonObject d = o.paymentDetails == null ? new JsonObject() : o.paymentDetails;
        User u = userById(o.clientId); // client_use_bonus with no bonus_sum: the client's bonus up to the cost
        double bonus = dbl(Map.of(), d, "bonus_sum", bool(Map.of(), d, "client_use_bonus") && u != null ? Math.min(u.bonus, o.cost) : 0);
        double card = dbl(Map.of(), d, "bank_card_sum", 0);
        double cashlessSum = dbl(Map.of(), d, "cashless_sum", cashless ? o.cost - bonus - card : 0);
        double cash = dbl(Map.of(), d, "cash_sum", Math.max(0, o.cost - bonus - card - cashlessSum));
        return obj("sum", o.cost, "trip_distance", Math.round(o.distance), "trip_time", tripTime, "cashless", cashless,
                "client_use_bank_card", bool(Map.of(), d, "client_use_bank_card") || o.autoPayment != null && "card".equals(str(Map.of(), o.autoPayment, "pay_system")),
                "cash_sum", cash, "cashless_sum", cashlessSum, "bank_card_sum", card, "bonus_sum", bonus);
    }

    /** The order's auto payment as the client chose it, with the card hold (once a crew took it) and the charge's state. */
    private JsonObject autoPayment(Order o) {
        if (o.autoPayment == null) return null;
        JsonObject a = o.autoPayment.deepCopy();
        String cardId = str(Map.of(), a, "card_id");
        boolean card = cardId != null && !cardId.isEmpty();
        a.addProperty("hold_state", card && o.crew != null ? gate.holdState(String.valueOf(o.clientId), cardId) : "");
        a.addProperty("state", card ? gate.orderPaymentStatus(o.id) : "");
        return a;
    }

    /** An order a family member made on one of the owner's family accounts. */
    private boolean familyOrder(User owner, Order o) {
        if (o.employeeId == null || o.clientId == owner.id) return false;
        for (JsonObject f : owner.family) if (f.get("id").getAsLong() == o.employeeId) return true;
        return false;
    }

    /** The order as the client sees it: the owner of the family account sees a member's order as family_owner. */
    private JsonObject orderFor(User viewer, Order o) {
        JsonObject j = orderJson(o, false, 0, false);
        if (familyOrder(viewer, o)) j.addProperty("order_ownership", "family_owner");
        return j;
    }

    private int unread(Order o) {
        int n = 0;
        for (JsonObject m : o.chat) if (m.get("sender_type").getAsString().equals("driver") && m.get("id").getAsLong() > o.readMessageId) n++;
        return n;
    }

    String name(long clientId) {
        User u = userById(clientId);
        return u == null ? "" : u.name;
    }

    Crew crewById(long id) {
        for (Crew c : crews) if (c.id == id) return c;
        return null;
    }

    // endregion

    // region the API

    /** One call of the API: its method name, query parameters and JSON body. */
    synchronized JsonObject handle(String method, Map<String, String> q, JsonObject body) throws IOException {
        long now = System.currentTimeMillis();
        update(now);
        User user = usersByToken.get(str(q, body, "auth_token"));
        switch (method) {
            // auth
            case "getStartAuthRequest":
                return issueCode(str(q, body, "phone"), now);
            case "getAuthorizationRequest": {
                String phone = str(q, body, "login");
                if (phone == null || phone.isEmpty()) return answer(BAD_REQUEST, obj("message", "phone required"));
                if (bool(q, body, "ask_code")) return issueCode(phone, now);
                return checkCode(q, body, now);
            }
            case "getFinishAuthRequest":
            case "checkCodeRequest":
                return checkCode(q, body, now);
            case "getCheckAuthRequest":
            case "getFastAuthRequest":
                if (user == null) return answer(NOT_AUTHORIZED, obj());
                String newPhone = str(q, body, "new_phone");
                // the session's own phone: the app logs in again with its stored login and password
                if (user.phone.equals(newPhone)) return answer(NOT_AUTHORIZED, obj("message", "log in with the stored password"));
                if (newPhone != null && !newPhone.isEmpty() && !newPhone.equals(user.phone)) return issueCode(newPhone, now);
                return answer(OK, obj("client_id", user.id));
            default:
                break;
        }
        // reference data, no session needed
        switch (method) {
            case "getGroupRequest": {
                JsonObject group = company.getAsJsonObject("group").deepCopy();
                JsonObject vtm = company.getAsJsonObject("company").deepCopy();
                vtm.add("geo_objects", company.get("cities"));
                for (String t : new String[]{"taxi_info_timestamp", "options_timestamp", "requirements_timestamp", "crew_groups_timestamp"}) {
                    vtm.addProperty(t, startedAt);
                }
                group.add("tm_keys", arr(List.of(vtm)));
                return answer(OK, obj("group", group));
            }
            case "getOptionsRequest":
            case "optionsRequest":
                return stamped(company.getAsJsonObject("customization"));
            case "getTaxiInfoRequest": {
                JsonObject info = company.getAsJsonObject("company").deepCopy();
                StringBuilder tariffs = new StringBuilder();
                for (JsonElement e : company.getAsJsonArray("crew_groups")) {
                    JsonObject g = e.getAsJsonObject();
                    tariffs.append(g.get("name").getAsString()).append(": ").append(g.get("min_cost").getAsInt()).append(" ₽ посадка, ")
                            .append(g.get("km_cost").getAsInt()).append(" ₽/км, ").append(g.get("minute_cost").getAsInt()).append(" ₽/мин\n");
                }
                tariffs.append("Подробнее: ").append(info.get("url").getAsString()).append("tariffs");
                info.addProperty("tariffs", tariffs.toString().trim());
                return stamped(info);
            }
            case "getRequirementsRequest":
                return stamped(obj("crew_props", company.get("crew_props")));
            case "getCrewGroupsRequest":
                return stamped(obj("crew_groups", company.get("crew_groups")));
            case "getServerTimeRequest": {
                int offset = Json.ZONE.getRules().getOffset(java.time.Instant.ofEpochMilli(now)).getTotalSeconds() / 60;
                return answer(OK, obj("time", Json.orderTime(now), "time_iso8601", Json.iso(now), "timezone", Json.ZONE.getId(), "utc_offset", offset));
            }
            case "getAddressesLikeRequest":
            case "geocoderSearchMethod":
                return answer(OK, obj("addresses", geo.search(str(q, body, "street"), str(q, body, "house"), str(q, body, "city"), 20)));
            case "getAddressesInRadiusRequest":
                return answer(OK, obj("addresses", geo.near(dbl(q, body, "lat", 0), dbl(q, body, "lon", 0), dbl(q, body, "radius", 300), 10)));
            case "getOrderCancelReasonsRequest":
                return answer(OK, obj("reasons", company.get("cancel_reasons")));
            case "getNewsRequest":
                return answer(OK, obj("version", newsVersion(), "news", company.get("news")));
            case "getNewsVersionRequest":
                return answer(OK, obj("version", newsVersion()));
            case "getRoadEventTypesRequest":
                return answer(OK, obj("road_event_types", company.get("road_event_types")));
            case "getOrderBundleTypesRequest":
                return answer(OK, obj("order_bundle_types", company.get("order_bundle_types")));
            case "getWorkCalendarDayTypes":
                return answer(OK, obj("day_types", company.get("work_calendar_day_types"), "version", company.get("routes_version")));
            case "getRoutes":
                return answer(OK, obj("trips", company.get("routes"), "version", company.get("routes_version")));
            case "getRoutesVersion":
                return answer(OK, obj("version", company.get("routes_version")));
            case "getRouteStops": {
                JsonArray stops = new JsonArray();
                java.util.Set<Long> seen = new java.util.HashSet<>();
                for (JsonElement r : company.getAsJsonArray("routes")) {
                    JsonObject route = r.getAsJsonObject();
                    long id = lng(q, body, "route_id", -1);
                    if (id > 0 && route.get("id").getAsLong() != id) continue;
                    for (String way : new String[]{"direct_way_stops", "back_way_stops"}) {
                        for (JsonElement st : route.getAsJsonArray(way)) if (seen.add(st.getAsJsonObject().get("id").getAsLong())) stops.add(st);
                    }
                }
                return answer(OK, obj("stops", stops, "version", company.get("routes_version")));
            }
            case "getCrewsTracksRequest":
                return crewTracks(q, body, now);
            case "calcOrderCostRequest":
                return calcCost(body, now);
            default:
                break;
        }
        if (user == null) return answer(NOT_AUTHORIZED, obj("message", "not authorized"));
        return userCall(method, q, body, user, now);
    }

    private JsonObject userCall(String method, Map<String, String> q, JsonObject body, User user, long now) throws IOException {
        Order order = orders.get(lng(q, body, "order_id", -1));
        if (order != null && order.clientId != user.id) order = null;
        switch (method) {
            case "getDeleteAccountRequest":
                usersByPhone.remove(user.phone);
                usersByToken.remove(user.token);
                return answer(OK, obj());
            case "getClientInfoRequest":
                return answer(OK, obj("clients", clients(user)));
            case "updateClientInfoRequest":
                for (String k : new String[]{"name", "email", "birthday", "use_email_informing", "disable_sms", "disable_callback", "favourites"}) {
                    if (body.has(k) && !body.get(k).isJsonNull()) user.profile.add(k, body.get(k));
                }
                if (body.has("name")) user.name = body.get("name").getAsString();
                if (body.has("email")) user.email = body.get("email").getAsString();
                return answer(OK, obj("clients", clients(user)));
            case "getAccountOperationsHistoryRequest": {
                long from = Json.parseTime(str(q, body, "date_from"));
                // the account asked for: its kind (cashless or bonus) of the client's own or of a family account the client is in
                String kind = str(q, body, "account_kind");
                User account = user;
                for (JsonObject c : clients(user)) if (c.get("client_id").getAsLong() == lng(q, body, "client_id", user.id)) account = userById(c.get("client_id").getAsLong());
                List<JsonObject> ops = new ArrayList<>();
                for (JsonObject op : account.operations) {
                    if ((kind == null || kind.equals(op.get("account_kind").getAsString()))
                            && (from < 0 || Json.parseTime(op.get("create_time").getAsString()) >= from)) ops.add(op);
                }
                // a page of limit operations from offset, so the app's paging ends on an empty page
                int offset = (int) Math.min(ops.size(), Math.max(0, lng(q, body, "offset", 0)));
                long limit = lng(q, body, "limit", ops.size());
                return answer(OK, obj("operations", arr(ops.subList(offset, (int) Math.min(ops.size(), offset + Math.max(0, limit))))));
            }
            case "setFamilyAccountOptionsRequest":
                return familyOptions(user, body);
            case "getChangeEmployeeRequest": {
                String action = str(q, body, "action");
                if (action != null) return changeEmployee(user, action, body);
                long employee = lng(q, body, "employee_id", -1);
                user.employeeId = employee > 0 ? employee : null;
                return answer(OK, obj("clients", clients(user)));
            }
            case "getClientPromoCodesRequest":
                return promo(user, str(q, body, "promo_code"), now);
            case "getCrewsCoordsRequest":
                return crewsAnswer(nearCrews(null, null, 0, false), null);
            case "getOptimalCrewsRequest":
                return optimalCrews(body);
            case "getCarPhotoRequest":
            case "getDriverPhotoRequest": {
                boolean car = method.equals("getCarPhotoRequest");
                Crew c = null;
                for (Crew x : crews) {
                    if (car ? (x.carId == lng(q, body, "car_id", -1) || x.id == lng(q, body, "crew_id", -1))
                            : x.driverId == lng(q, body, "driver_id", -1)) c = x;
                }
                if (c == null) return answer(car ? NO_CAR_PHOTO : NO_DRIVER_PHOTO, obj());
                String png = photo(car ? c.color : c.driverName, (int) lng(q, body, "width", 200), (int) lng(q, body, "height", 200));
                return answer(OK, obj(car ? "car_photo" : "driver_photo", png));
            }
            case "getCreateOrderRequest":
                return createOrder(user, str(q, body, "guid"), body, now, null);
            case "getOrderStateRequest":
                if (order == null) return answer(NOT_FOUND, obj("message", "no such order"));
                return answer(OK, orderJson(order, bool(q, body, "need_track"), Json.parseTime(str(q, body, "track_time")),
                        bool(q, body, "need_crew_tracks") || bool(q, body, "need_crew_tracks_points")));
            case "getMyOrdersRequest": {
                List<JsonObject> list = new ArrayList<>();
                for (Order o : orders.values()) {
                    if ((o.clientId == user.id || familyOrder(user, o)) && !o.confirmed && o.bundleId == null) list.add(orderFor(user, o));
                }
                return answer(OK, obj("orders", arr(list)));
            }
            case "cancelOrderRequest":
                return cancel(order, body, user, now);
            case "clientFinishOrderRequest":
                if (order == null) return answer(NOT_FOUND, obj());
                order.confirmed = true;
                return answer(OK, obj("order_id", order.id));
            case "updateOrderRequest":
                return updateOrder(order, body);
            case "setCrewRequest": {
                Order o = orders.get(lng(q, body, "orderId", lng(q, body, "order_id", -1)));
                if (o == null || o.clientId != user.id || !(o.state.equals("new") || o.state.equals("in_queue"))) return answer(NOT_FOUND, obj());
                long crewId = lng(q, body, "crewId", lng(q, body, "crew_id", 0));
                o.wantedCrew = crewId > 0 ? crewId : null;
                return answer(OK, obj());
            }
            case "acceptAuctionRequest": {
                if (order == null || !order.bids.containsKey(lng(q, body, "crew_id", -1))) return answer(NOT_FOUND, obj());
                Crew c = crewById(lng(q, body, "crew_id", -1));
                if (c.orderId != null) return answer(CANNOT_CONNECT, obj());
                order.cost = order.bids.get(c.id);
                order.auction = false;
                assign(order, c, now);
                return answer(OK, obj());
            }
            case "cancelAuctionRequest":
                if (order == null || order.bids.remove(lng(q, body, "crew_id", -1)) == null) return answer(NOT_FOUND, obj());
                return answer(OK, obj());
            case "connectClientAndDriverRequest":
                if (order == null || order.crew == null || order.state.equals("finished") && now - order.finishTime > 3_600_000L * 24) {
                    return answer(CANNOT_CONNECT, obj());
                }
                order.connected = true;
                return answer(OK, obj("phone", order.crew.driverPhone));
            case "clientIsComingRequest":
                if (order == null || !order.state.equals("crew_at_place")) return answer(BAD_REQUEST, obj());
                order.clientComing = true;
                return answer(OK, obj());
            case "getClientAgreementRequest":
                if (order == null) return answer(NOT_FOUND, obj());
                return answer(OK, obj("client_agreement", documentsBase + "/agreement/" + order.id + ".pdf"));
            case "getFactOrderRouteRequest": {
                if (order == null || order.track.isEmpty()) return answer(NO_ROUTE, obj());
                List<JsonObject> route = new ArrayList<>();
                for (double[] p : order.track) route.add(obj("lat", p[0], "lon", p[1]));
                return answer(OK, obj("route", arr(route)));
            }
            case "getOrderFrameUrlRequest":
                if (order == null) return answer(NOT_FOUND, obj());
                return answer(OK, obj("order_frame_url", "https://127.0.0.1/order/" + order.id + "?key=" + str(q, body, "group_key")));
            case "getCancelOrderPenaltyRequest":
                if (order == null) return answer(NOT_FOUND, obj());
                return answer(OK, obj("penalty_sum", penalty(order)));
            case "getChatMessagesByOrderRequest": {
                if (order == null) return answer(NOT_FOUND, obj());
                long after = lng(q, body, "last_message_id", 0);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject m : order.chat) if (m.get("id").getAsLong() > after) list.add(m);
                return answer(OK, obj("messages", arr(list)));
            }
            case "sendChatMessageByOrderRequest": {
                if (order == null || order.crew == null) return answer(NOT_FOUND, obj());
                JsonObject m = obj("id", nextId++, "text", str(q, body, "text"), "sender_type", "client", "receiver_type", "driver",
                        "time", Json.orderTime(now), "time_iso8601", Json.iso(now));
                order.chat.add(m);
                return answer(OK, obj("message_id", m.get("id"), "timestamp", now));
            }
            case "setReadChatMessageIdRequest":
                if (order == null) return answer(NOT_FOUND, obj());
                order.readMessageId = Math.max(order.readMessageId, lng(q, body, "message_id", 0));
                return answer(OK, obj());
            case "feedBackRequest":
                if (order == null || !order.state.equals("finished")) return answer(NOT_FOUND, obj());
                order.feedback = obj("rating", lng(q, body, "rating", 0), "text", str(q, body, "text"),
                        "favourite_kind", str(q, body, "favourite_kind"), "attribute_values", body.get("attribute_values"));
                return answer(OK, obj());
            case "feedBackPhotoRequest":
                if (order == null) return answer(NOT_FOUND, obj());
                order.photos.put((int) lng(q, body, "number", 0), str(q, body, "photo"));
                return answer(OK, obj());
            case "getFeedBackPhotoRequest": {
                String photo = order == null ? null : order.photos.get((int) lng(q, body, "number", 0));
                return photo == null ? answer(NOT_FOUND, obj()) : answer(OK, obj("photo", photo));
            }
            case "getOrdersHistoryRequest":
                return history(user, q, body, now);
            case "deleteOrderFromHistoryRequest":
                if (order == null) return answer(NOT_FOUND, obj());
                order.deletedFromHistory = true;
                return answer(OK, obj());
            case "setOrderPaymentDetailsRequest":
                if (order == null) return answer(NOT_FOUND, obj());
                order.paymentDetails = body;
                if (body.has("auto_payment")) order.autoPayment = body.getAsJsonObject("auto_payment");
                return answer(OK, obj());
            case "createInvoiceForPaymentRequest": {
                // invoices the client has asked for and not paid may not exceed the credit limit
                double sum = dbl(q, body, "invoice_sum", 0);
                if (sum <= 0) return answer(BAD_REQUEST, obj());
                if (user.invoiced + sum > user.creditLimit) return answer(INVOICE_LIMIT, obj("message", "over the limit"));
                user.invoiced += sum;
                return answer(OK, obj("invoice_id", nextId++, "invoice_sum", sum, "invoiced", user.invoiced));
            }
            case "getCardsRequest":
                return answer(OK, obj("cards", gate.cardsOf(String.valueOf(user.id))));
            case "getFinishAuthorizeCardRequest":
                return answer(OK, obj("cards", gate.cardsOf(String.valueOf(user.id))));
            case "getRoadEventsRequest": {
                List<JsonObject> list = new ArrayList<>();
                roadEvents.removeIf(e -> e.get("finish_time").getAsLong() < now);
                list.addAll(roadEvents);
                return answer(OK, obj("road_events", arr(list)));
            }
            case "createRoadEventRequest": {
                JsonObject e = obj("id", nextId++, "type_id", lng(q, body, "type_id", 1), "lat", dbl(q, body, "lat", 0),
                        "lon", dbl(q, body, "lon", 0), "comment", str(q, body, "comment"), "client_id", user.id,
                        "start_time", now, "finish_time", now + 2 * 3_600_000L);
                roadEvents.add(e);
                return answer(OK, obj("road_event_id", e.get("id")));
            }
            case "findVehiclesForOrderBundleRequest":
                return answer(OK, vehicles(body, now));
            case "createOrderBundleRequest":
                return createBundle(user, body, now);
            case "cancelOrderBundleRequest": {
                Bundle b = bundles.get(lng(q, body, "order_bundle_id", -1));
                if (b == null || b.clientId != user.id || b.cancelled) return answer(NOT_FOUND, obj());
                for (long id : b.orderIds) {
                    Order o = orders.get(id);
                    if (!o.state.equals("finished") && !o.state.equals("aborted")) cancel(o, obj(), user, now);
                }
                b.cancelled = true;
                return answer(OK, obj());
            }
            case "getOrderBundlesRequest":
            case "getOrderRenviLorRequest": {
                boolean history = method.equals("getOrderRenviLorRequest");
                List<JsonObject> list = new ArrayList<>();
                for (Bundle b : bundles.values()) {
                    if (b.clientId != user.id) continue;
                    JsonObject j = bundleJson(b);
                    boolean done = b.cancelled || j.get("state").getAsString().equals("completed");
                    if (history == done) list.add(j);
                }
                long count = lng(q, body, "count", 0);
                if (history && count > 0 && list.size() > count) list = list.subList(list.size() - (int) count, list.size());
                return answer(OK, obj("order_bundles", arr(list)));
            }
            case "getOrdersByBundleRequest": {
                Bundle b = bundles.get(lng(q, body, "order_bundle_id", -1));
                if (b == null || b.clientId != user.id) return answer(NOT_FOUND, obj());
                List<JsonObject> list = new ArrayList<>();
                for (long id : b.orderIds) {
                    Order o = orders.get(id);
                    if (b.cancelled && o.state.equals("aborted")) continue; // a cancelled bundle keeps only the orders done before
                    JsonObject j = obj("id", o.id, "state", o.state, "source_time", Json.orderTime(o.sourceTime),
                            "duration", b.hours * 60, "addresses", o.addresses, "crew_group_id", o.group);
                    if (o.crew != null) {
                        j.add("crew_info", crewJson(o.crew, source(o)));
                        j.addProperty("driver_phone", o.crew.driverPhone);
                    }
                    list.add(j);
                }
                return answer(OK, obj("orders", arr(list)));
            }
            default:
                return answer(NOT_FOUND, obj("message", "unknown method " + method));
        }
    }

    // endregion

    // region the calls' work

    /** Tips paid at the gate for the owner's finished order: the order gets their receipt (the gate's record of them). */
    synchronized boolean tipped(String owner, String orderId, String receiptPath) {
        Order o = orderId == null || !orderId.matches("\\d+") ? null : orders.get(Long.parseLong(orderId));
        if (o == null || !String.valueOf(o.clientId).equals(owner) || !o.state.equals("finished")) return false;
        o.receipts.add(obj("kind", "tips", "url", documentsBase + receiptPath));
        return true;
    }

    /** The order's client agreement as a one-page PDF (Helvetica text), or null for no such order. */
    synchronized byte[] agreementPdf(long orderId) {
        Order o = orders.get(orderId);
        if (o == null) return null;
        String text = "BT /F1 18 Tf 60 770 Td (Client agreement) Tj /F1 12 Tf 0 -30 Td (Order " + o.id + ", crew group "
                + o.group + ") Tj 0 -18 Td (Cost " + Math.round(o.cost) + " RUB, state " + o.state + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static JsonObject answer(int code, JsonObject data) {
        return obj("code", code, "descr", code == OK ? "OK" : "error", "data", data);
    }

    /** The newest news item's version; -100 when there is none. */
    private int newsVersion() {
        int version = -100;
        for (JsonElement e : company.getAsJsonArray("news")) version = Math.max(version, e.getAsJsonObject().get("version").getAsInt());
        return version;
    }

    private JsonObject stamped(JsonObject data) {
        JsonObject a = answer(OK, data);
        a.addProperty("timestamp", startedAt);
        return a;
    }

    private JsonObject issueCode(String phone, long now) {
        if (phone == null || phone.isEmpty()) return answer(BAD_REQUEST, obj("message", "phone required"));
        String code = String.format("%04d", secure.nextInt(10000));
        codes.put(phone, new String[]{code, String.valueOf(now + CODE_LIFETIME)});
        lastCodes.put(phone, code);
        // The code is only printed to standard output and kept in lastCodes for the test side to
        // read. No SMS is sent from here, unlike a real phone login, which texts the code to the
        // phone.
        System.out.println("[server] SMS to " + phone + ": code " + code);
        return answer(OK, obj("code_length", 4, "resend_after", 60));
    }

    /**
     * Logs in with the phone and the code sent to it (a code sent to a new phone confirms that
     * phone); the code stays the client's password, so the app's stored login and password log in again.
     */
    private JsonObject checkCode(Map<String, String> q, JsonObject body, long now) {
        String phone = str(q, body, "login"), newPhone = str(q, body, "new_phone"), password = str(q, body, "password");
        User known = phone == null ? null : usersByPhone.get(phone);
        boolean changing = newPhone != null && !newPhone.isEmpty() && !newPhone.equals(phone);
        if (!changing && known != null && known.password != null && known.password.equals(password)) return login(phone, null);
        String codePhone = changing ? newPhone : phone;
        String[] code = codePhone == null ? null : codes.get(codePhone);
        if (code == null || Long.parseLong(code[1]) < now) return answer(NO_CODE, obj("message", "no code sent"));
        if (!code[0].equals(password)) return answer(WRONG_CODE, obj("message", "wrong code"));
        codes.remove(codePhone);
        JsonObject answer = login(phone, newPhone);
        usersByToken.get(answer.getAsJsonObject("data").get("auth_token").getAsString()).password = password;
        return answer;
    }

    private JsonObject login(String phone, String newPhone) {
        User u = usersByPhone.get(phone);
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.phone = phone;
            u.referralCode = "R" + u.id;
            usersByPhone.put(phone, u);
            for (JsonElement e : company.getAsJsonArray("promo_codes")) { // the company's codes its data gives the phone ("holders")
                JsonObject c = e.getAsJsonObject();
                if (c.has("holders") && c.getAsJsonArray("holders").contains(new com.google.gson.JsonPrimitive(phone))) {
                    promo(u, c.get("code").getAsString(), System.currentTimeMillis());
                }
            }
        }
        if (newPhone != null && !newPhone.isEmpty() && !newPhone.equals(phone) && !usersByPhone.containsKey(newPhone)) {
            usersByPhone.remove(phone);
            u.phone = newPhone;
            usersByPhone.put(newPhone, u);
        }
        if (u.token != null) usersByToken.remove(u.token);
        byte[] t = new byte[16];
        secure.nextBytes(t);
        u.token = java.util.HexFormat.of().formatHex(t);
        usersByToken.put(u.token, u);
        return answer(OK, obj("auth_token", u.token, "client_id", u.id));
    }

    /** The client's own account, the family accounts other clients opened for the client's phone and the entities that employ it. */
    List<JsonObject> clients(User user) {
        List<JsonObject> list = new ArrayList<>();
        list.add(clientJson(user));
        for (User owner : usersByPhone.values()) {
            for (JsonObject f : owner.family) {
                if (owner != user && user.phone.equals(f.get("phone").getAsString()) && (!f.has("enabled") || f.get("enabled").getAsBoolean())) {
                    JsonObject account = obj("client_id", owner.id, "name", "Семья " + owner.phone, "client_type", "entity",
                            "employee_id", f.get("id"), "cashless_balance", owner.balance, "use_cashless", true,
                            "family_account_for_simple_user", true, "payment_gate_owner_id", String.valueOf(owner.id));
                    if (f.has("limit")) account.add("cashless_left", f.get("limit"));
                    list.add(account);
                }
            }
        }
        // the company accounts (entities) that list the client's phone among their employees
        for (JsonElement e : company.getAsJsonArray("entity_clients")) {
            JsonObject account = e.getAsJsonObject().deepCopy();
            if (account.remove("employee_phones").getAsJsonArray().contains(new com.google.gson.JsonPrimitive(user.phone))) list.add(account);
        }
        return list;
    }

    JsonObject clientJson(User u) {
        int trips = 0;
        for (Order o : orders.values()) if (o.clientId == u.id && o.state.equals("finished")) trips++;
        int invited = 0;
        for (User other : usersByPhone.values()) if (other.usedPromo.contains(u.referralCode)) invited++;
        List<JsonObject> employees = new ArrayList<>();
        for (JsonObject f : u.family) employees.add(obj("id", f.get("id"), "name", f.has("name") ? f.get("name") : f.get("phone"), "phone", f.get("phone")));
        JsonObject j = obj("client_id", u.id, "name", u.name, "phone", u.phone, "email", u.email, "client_type", "individual",
                "rating", 5, "trips_count", trips, "invited_clients_count", invited, "referrer_bonus_total_sum", invited * 100,
                "ref_code_for_sharing", u.referralCode, "ref_code_from_users", referralUsed(u),
                "ref_code_from_users_used", referralUsed(u) != null, "payment_gate_owner_id", String.valueOf(u.id),
                "use_bonus", true, "bonus_balance", u.bonus, "use_cashless", true, "cashless_balance", u.balance, "personal_account", true,
                "can_refill_balance_by_bank_card", true, "taxophone_can_view_balance", true,
                "can_use_special_transport", true, "can_use_promo_codes", true, "can_use_referral_codes", true,
                "can_use_tips", true, "can_use_auction_orders", true, "use_bonus_account_history", true,
                "use_cashless_account_history", true, "family_account_for_super_user", true,
                "family_account_use_bank_card", true, "family_account_use_bonus", true, "family_account_use_cashless", true,
                "employee_id", u.employeeId, "employees", arr(employees), "family_accounts", arr(u.family),
                "credit_limit", u.creditLimit);
        // the work types the client may order bundles of: all of the company's
        JsonArray bundleTypes = new JsonArray();
        for (JsonElement t : company.getAsJsonArray("order_bundle_types")) bundleTypes.add(t.getAsJsonObject().get("id"));
        j.add("crew_order_bundle_type_filter", bundleTypes);
        for (Map.Entry<String, JsonElement> e : u.profile.entrySet()) j.add(e.getKey(), e.getValue());
        return j;
    }

    private JsonObject familyOptions(User user, JsonObject body) {
        // the owner's options of the family account: what the members may pay with, which orders the owner hears of
        boolean options = false;
        for (String k : new String[]{"family_account_use_cashless", "family_account_use_bonus", "family_account_use_bank_card",
                "notify_create_order", "notify_finish_order"}) {
            if (body.has(k)) {
                user.profile.add(k, body.get(k));
                options = true;
            }
        }
        if (options) return answer(OK, obj("clients", clients(user)));
        String phone = str(Map.of(), body, "phone");
        long accountId = lng(Map.of(), body, "account_id", -1);
        JsonObject found = null;
        for (JsonObject f : user.family) {
            if (f.get("id").getAsLong() == accountId || phone != null && phone.equals(f.get("phone").getAsString())) found = f;
        }
        if (bool(Map.of(), body, "remove")) {
            if (found == null) return answer(NOT_FOUND, obj());
            user.family.remove(found);
            return answer(OK, obj("clients", clients(user)));
        }
        if (found == null) {
            if (phone == null) return answer(BAD_REQUEST, obj("message", "phone required"));
            found = obj("id", nextId++, "phone", phone);
            user.family.add(found);
        }
        for (String k : new String[]{"name", "limit", "limit_period", "enabled", "can_pay_by_card"}) {
            if (body.has(k)) found.add(k, body.get(k));
        }
        return answer(OK, obj("clients", clients(user)));
    }

    /** Adds, edits (the name or phone sent) or removes a member of the client's family account. */
    private JsonObject changeEmployee(User user, String action, JsonObject body) {
        long id = lng(Map.of(), body, "employee_id", -1);
        String name = str(Map.of(), body, "name"), phone = str(Map.of(), body, "phone");
        JsonObject found = null;
        for (JsonObject f : user.family) if (f.get("id").getAsLong() == id) found = f;
        switch (action) {
            case "add":
                if (phone == null || phone.isEmpty()) return answer(BAD_REQUEST, obj("message", "phone required"));
                found = obj("id", nextId++, "phone", phone);
                if (name != null) found.addProperty("name", name);
                user.family.add(found);
                break;
            case "edit":
            case "delete":
                if (found == null) return answer(NOT_FOUND, obj());
                if (action.equals("delete")) {
                    user.family.remove(found);
                } else {
                    if (name != null) found.addProperty("name", name);
                    if (phone != null) found.addProperty("phone", phone);
                }
                break;
            default:
                return answer(BAD_REQUEST, obj("message", "unknown action " + action));
        }
        return answer(OK, obj("clients", clients(user)));
    }

    /** The referral code the client activated, if any. */
    private static String referralUsed(User u) {
        for (JsonObject p : u.promoEntries) if (p.get("kind").getAsString().equals("referral")) return p.get("code").getAsString();
        return null;
    }

    /**
     * Without a code: the client's promo codes that have uses left, each named by its code (the app
     * picks one for an order by that name). With one: activates a promo code of the company's list
     * (its bonus goes to the account, an order that carries it uses it up) or another client's
     * referral code (which gives that client a bonus too). A code the client holds already comes
     * back activated; one that is neither is code 110.
     */
    private JsonObject promo(User user, String code, long now) {
        if (code == null || code.isEmpty()) {
            List<JsonObject> left = new ArrayList<>();
            for (JsonObject p : user.promoEntries) if (p.get("kind").getAsString().equals("promo") && p.get("left").getAsInt() > 0) left.add(p);
            return answer(OK, obj("promo_codes", arr(left)));
        }
        for (JsonObject p : user.promoEntries) {
            if (p.get("code").getAsString().equalsIgnoreCase(code)) {
                JsonObject held = p.deepCopy();
                held.addProperty("activated", true);
                return answer(OK, held);
            }
        }
        double bonus = 0;
        int uses = 1;
        String kind = "promo", name = code;
        for (JsonElement e : company.getAsJsonArray("promo_codes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("code").getAsString().equalsIgnoreCase(code)) {
                bonus = c.get("bonus").getAsDouble();
                name = c.get("description").getAsString();
                if (c.has("uses")) uses = c.get("uses").getAsInt();
            }
        }
        for (User other : usersByPhone.values()) {
            if (other != user && code.equalsIgnoreCase(other.referralCode)) {
                if (referralUsed(user) != null) {
                    return answer(BAD_REQUEST, obj("message", "a referral code is already used"));
                }
                bonus = 100;
                kind = "referral";
                name = "Приглашение от " + other.phone;
                other.bonus += 100;
                operation(other, 100, "referrer", null, "Приглашение " + user.phone, now, true);
            }
        }
        if (bonus == 0) return answer(UNKNOWN_PROMO, obj("message", "no such code"));
        code = code.toUpperCase(java.util.Locale.ROOT);
        user.usedPromo.add(code);
        user.bonus += bonus;
        operation(user, bonus, kind.equals("referral") ? "referral" : "promo_code", null, name, now, true);
        JsonObject entry = obj("code", code, "name", code, "kind", kind, "bonus", Math.round(bonus), "activated", false,
                "left", uses, "until", Json.orderTime(now + 30L * 86_400_000L));
        user.promoEntries.add(entry);
        return answer(OK, entry);
    }

    /** The client's promo code that an order carries, one use of it taken; null when the client holds no such code with uses left. */
    private static String usePromo(User user, String code) {
        for (JsonObject p : user.promoEntries) {
            if (code != null && p.get("kind").getAsString().equals("promo") && p.get("code").getAsString().equalsIgnoreCase(code)
                    && p.get("left").getAsInt() > 0) {
                p.addProperty("left", p.get("left").getAsInt() - 1);
                return p.get("code").getAsString();
            }
        }
        return null;
    }

    private JsonObject crewsAnswer(List<Crew> list, double[] to) {
        List<JsonObject> out = new ArrayList<>();
        for (Crew c : list) out.add(crewJson(c, to));
        return answer(OK, obj("crews_info", arr(out)));
    }

    /** Crews of an order, or the free crews nearest to the first address of the order being made. */
    private JsonObject optimalCrews(JsonObject body) {
        Order o = orders.get(lng(Map.of(), body, "order_id", -1));
        if (o != null) {
            List<Crew> list = new ArrayList<>();
            if (o.crew != null) list.add(o.crew);
            for (Long id : o.bids.keySet()) list.add(crewById(id));
            return crewsAnswer(list, source(o));
        }
        List<double[]> pts = points(body.getAsJsonArray("addresses"));
        long group = lng(Map.of(), body, "crew_group_id", -1);
        return crewsAnswer(nearCrews(pts.isEmpty() ? null : pts.get(0), group > 0 ? (int) group : null, 5_000, false),
                pts.isEmpty() ? null : pts.get(0));
    }

    private JsonObject crewTracks(Map<String, String> q, JsonObject body, long now) {
        double lat = dbl(q, body, "lat", Double.NaN), lon = dbl(q, body, "lon", Double.NaN);
        double[] at = Double.isNaN(lat) || Double.isNaN(lon) ? null : new double[]{lat, lon};
        double radius = dbl(q, body, "radius", 5_000);
        List<Integer> groups = new ArrayList<>();
        String ids = str(q, body, "crew_group_id");
        if (ids != null) for (String s : ids.split("[,; ]+")) if (!s.isEmpty()) groups.add(Integer.parseInt(s));
        long since = now - 60_000;
        List<JsonObject> out = new ArrayList<>();
        for (Crew c : nearCrews(at, null, radius, !bool(q, body, "crews_filter_allowed"))) {
            if (!groups.isEmpty() && !groups.contains(c.group)) continue;
            out.add(obj("crew_id", c.id, "crew_group_id", c.group, "state", c.state, "car_mark", c.mark, "car_model", c.model,
                    "car_color", c.color, "car_number", c.number, "crew_key_points", keyPointsJson(c, since)));
        }
        return answer(OK, obj("crews_tracks", arr(out)));
    }

    private JsonObject calcCost(JsonObject body, long now) {
        List<double[]> pts = points(body.getAsJsonArray("addresses"));
        if (pts.isEmpty()) return answer(BAD_REQUEST, obj("message", "addresses required"));
        long source = bool(Map.of(), body, "source_time_is_now") || !body.has("source_time") ? now
                : Math.max(now, Json.parseTime(str(Map.of(), body, "source_time")));
        List<JsonObject> costs = new ArrayList<>();
        long group = lng(Map.of(), body, "crew_group", -1);
        for (JsonElement e : company.getAsJsonArray("crew_groups")) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            if (group > 0 && id != group) continue;
            List<Crew> near = nearCrews(pts.get(0), id, 10_000, false);
            long eta = near.isEmpty() ? 30 : Math.max(1, Math.round(Json.distance(near.get(0).lat, near.get(0).lon, pts.get(0)[0], pts.get(0)[1]) * 1.3 / CAR_SPEED / 60));
            costs.add(obj("crew_group_id", id, "cost", price(id, pts, body.getAsJsonArray("attribute_values"), source),
                    "tariff_kind", "normal", "tariff_comment", "", "estimated_source_time", Json.orderTime(Math.max(source, now + eta * 60_000))));
        }
        List<JsonObject> route = new ArrayList<>();
        for (double[] p : pts) route.add(obj("lat", p[0], "lon", p[1]));
        return answer(OK, obj("costs", arr(costs), "route", arr(route), "is_prize", false,
                "duration_minutes", Math.round(routeLength(pts) / CAR_SPEED / 60)));
    }

    JsonObject createOrder(User user, String guid, JsonObject body, long now, Long bundleId) {
        if (guid != null && ordersByGuid.containsKey(guid)) {
            Order o = orders.get(ordersByGuid.get(guid));
            return answer(OK, orderJson(o, false, 0, false));
        }
        JsonArray addresses = body.getAsJsonArray("addresses");
        List<double[]> pts = points(addresses);
        if (pts.isEmpty()) return answer(INSUFFICIENT_DATA, obj("message", "source address required", "incorrect_field", "addresses", "can_create_order", true));
        int group = (int) lng(Map.of(), body, "crew_group_id", lng(Map.of(), body, "crew_group", 1));
        if (crewGroup(group) == null) return answer(INSUFFICIENT_DATA, obj("message", "no such crew group", "incorrect_field", "crew_group", "can_create_order", true));
        long wanted = lng(Map.of(), body, "crew_id", 0);
        if (wanted > 0 && crewById(wanted) == null) return answer(CREW_NOT_FOUND, obj("message", "no crew " + wanted, "can_create_order", true));
        boolean isNow = !body.has("source_time") || bool(Map.of(), body, "source_time_is_now");
        if (wanted > 0 && isNow && crewById(wanted).orderId != null) return answer(CREW_UNAVAILABLE, obj("message", "crew " + wanted + " is busy", "can_create_order", true));
        // a cashless order is paid from the balance: a negative balance or one below the price refuses it
        if (bool(Map.of(), body, "cashless") && user.balance < 0) return answer(NEGATIVE_BALANCE, obj("message", "negative balance", "incorrect_field", "payment"));
        Order o = new Order();
        o.id = nextOrderId++;
        o.guid = guid;
        o.clientId = user.id;
        o.employeeId = user.employeeId;
        o.bundleId = bundleId;
        o.addresses = addresses;
        o.group = group;
        o.attributes = body.has("attribute_values") ? body.getAsJsonArray("attribute_values") : new JsonArray();
        o.isNow = isNow;
        long source = Json.parseTime(str(Map.of(), body, "source_time"));
        o.sourceTime = o.isNow || source < now ? now : source;
        o.createTime = now;
        o.comment = str(Map.of(), body, "comment");
        o.phoneToDial = str(Map.of(), body, "phone_to_dial");
        o.passenger = str(Map.of(), body, "passenger");
        o.flightNumber = str(Map.of(), body, "flight_number");
        long crewId = lng(Map.of(), body, "crew_id", 0);
        o.wantedCrew = crewId > 0 ? crewId : null;
        o.auction = bool(Map.of(), body, "is_auction") || bool(Map.of(), body, "auction") || body.has("auction_cost");
        // cashless, client_use_bonus and bonus_sum of the order until setOrderPaymentDetails tells otherwise
        o.paymentDetails = body;
        o.distance = routeLength(pts);
        o.cost = dbl(Map.of(), body, "auction_cost", 0) > 0 ? dbl(Map.of(), body, "auction_cost", 0) : price(group, pts, o.attributes, o.sourceTime);
        if (body.has("auto_payment") && body.get("auto_payment").isJsonObject()) o.autoPayment = body.getAsJsonObject("auto_payment");
        double fromBalance = o.cost - (bool(Map.of(), body, "client_use_bonus") ? Math.min(user.bonus, dbl(Map.of(), body, "bonus_sum", user.bonus)) : 0);
        if (bool(Map.of(), body, "cashless") && user.balance < fromBalance) {
            nextOrderId--;
            return answer(INSUFFICIENT_FUNDS, obj("message", "not enough money on the balance", "incorrect_field", "payment"));
        }
        o.promoCode = usePromo(user, str(Map.of(), body, "promo_code"));
        setState(o, "new", now);
        orders.put(o.id, o);
        if (guid != null) ordersByGuid.put(guid, o.id);
        return answer(OK, orderJson(o, false, 0, false));
    }

    private double penalty(Order o) {
        JsonObject p = company.getAsJsonObject("cancel_penalty");
        for (JsonElement s : p.getAsJsonArray("free_states")) if (s.getAsString().equals(o.state)) return 0;
        return p.get("sum").getAsDouble();
    }

    private JsonObject cancel(Order o, JsonObject body, User user, long now) {
        if (o == null) return answer(NOT_FOUND, obj());
        if (o.state.equals("client_inside") || o.state.equals("finished") || o.state.equals("aborted")) {
            return answer(CANNOT_CANCEL, obj("message", "order can not be cancelled in state " + o.state));
        }
        o.penalty = penalty(o);
        if (o.penalty > 0) {
            user.balance -= o.penalty;
            operation(user, -o.penalty, "cancel_order_penalty", o.id, "Штраф за отмену заказа " + o.id, now);
        }
        if (body.has("order_cancel_reason_id")) o.cancelReason = body.get("order_cancel_reason_id").getAsInt();
        o.clientComment = str(Map.of(), body, "client_comment");
        o.abortReason = o.cancelReason != null ? reasonName(o.cancelReason) : o.clientComment;
        if (o.crew != null) {
            o.crew.orderId = null;
            o.crew.state = "free";
        }
        o.bids.clear();
        o.finishTime = now;
        setState(o, "aborted", now);
        return answer(OK, obj("cancel_order_penalty_sum", o.penalty));
    }

    private String reasonName(int id) {
        for (JsonElement e : company.getAsJsonArray("cancel_reasons")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get("name").getAsString();
        }
        return null;
    }

    private JsonObject updateOrder(Order o, JsonObject body) {
        if (o == null) return answer(NOT_FOUND, obj("message", "no such order", "can_create_order", false));
        if (!(o.state.equals("new") || o.state.equals("in_queue") || o.state.equals("crew_assigned")
                || o.state.equals("moving_to_source_address") || o.state.equals("crew_at_place") || o.state.equals("client_inside"))) {
            return answer(BAD_REQUEST, obj("message", "order is closed", "can_create_order", true));
        }
        if (body.has("addresses")) {
            if (points(body.getAsJsonArray("addresses")).isEmpty()) {
                return answer(BAD_REQUEST, obj("message", "source address required", "incorrect_field", "addresses", "can_create_order", false));
            }
            o.addresses = body.getAsJsonArray("addresses");
        }
        if (body.has("crew_group") && (o.state.equals("new") || o.state.equals("in_queue"))) o.group = body.get("crew_group").getAsInt();
        if (body.has("comment")) o.comment = str(Map.of(), body, "comment");
        if (body.has("flight_number")) o.flightNumber = str(Map.of(), body, "flight_number");
        if (body.has("phone_to_dial")) o.phoneToDial = str(Map.of(), body, "phone_to_dial");
        if (body.has("passenger")) o.passenger = str(Map.of(), body, "passenger");
        if (body.has("requirements") && body.get("requirements").isJsonArray()) o.attributes = body.getAsJsonArray("requirements");
        if (body.has("source_time") && (o.state.equals("new") || o.state.equals("in_queue"))) {
            o.isNow = bool(Map.of(), body, "source_time_is_now");
            long t = Json.parseTime(str(Map.of(), body, "source_time"));
            o.sourceTime = o.isNow || t < 0 ? System.currentTimeMillis() : t;
        }
        List<double[]> pts = points(o.addresses);
        o.distance = routeLength(pts);
        // an auction order's own price (the client raising it) stands for the tariff's
        double auctionCost = dbl(Map.of(), body, "auction_cost", 0);
        o.cost = auctionCost > 0 ? auctionCost : price(o.group, pts, o.attributes, o.sourceTime);
        return answer(OK, orderJson(o, false, 0, false));
    }

    private JsonObject history(User user, Map<String, String> q, JsonObject body, long now) {
        String id = str(q, body, "order_id");
        long from = Json.parseTime(str(q, body, "date_from"));
        long days = lng(q, body, "duration_days", 30);
        if (from < 0) from = now - days * 86_400_000L;
        List<JsonObject> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.clientId != user.id && !familyOrder(user, o) || o.deletedFromHistory || o.bundleId != null) continue;
            if (!(o.state.equals("finished") || o.state.equals("aborted"))) continue;
            if (id != null && !id.isEmpty()) {
                if (!id.equals(String.valueOf(o.id))) continue;
            } else if (o.createTime < from || o.createTime > from + days * 86_400_000L) {
                continue;
            }
            JsonObject h = orderFor(user, o);
            h.addProperty("is_prize", false);
            h.addProperty("sum", o.cost);
            h.addProperty("employee_name", o.employeeId == null ? "" : String.valueOf(o.employeeId));
            JsonObject pay = obj("pay_system", "", "card", false, "gpay", false, "apple_pay", false, "qr", false, "sber_pay", false);
            if (o.autoPayment != null && o.autoPayment.has("pay_system")) {
                String system = o.autoPayment.get("pay_system").getAsString();
                pay.addProperty("pay_system", system);
                if (pay.has(system)) pay.addProperty(system, true);
            }
            h.add("auto_payment", pay);
            list.add(h);
        }
        list.sort(Comparator.comparing((JsonObject h) -> h.get("create_time").getAsString()).reversed());
        return answer(OK, obj("orders", arr(list)));
    }

    private JsonObject bundleType(long id) {
        for (JsonElement e : company.getAsJsonArray("order_bundle_types")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The crew groups of the vehicles asked for: [{crew_group_id}] or [{crew_id}], else the bundle type's own group. */
    private List<Integer> askedGroups(JsonObject body) {
        List<Integer> groups = new ArrayList<>();
        for (Long id : askedCrews(body)) if (crewById(id) != null) groups.add(crewById(id).group);
        if (body.has("vehicles") && body.get("vehicles").isJsonArray()) {
            for (JsonElement v : body.getAsJsonArray("vehicles")) {
                if (v.isJsonObject() && v.getAsJsonObject().has("crew_group_id")) groups.add(v.getAsJsonObject().get("crew_group_id").getAsInt());
            }
        }
        if (groups.isEmpty()) {
            JsonObject type = bundleType(lng(Map.of(), body, "order_bundle_type_id", -1));
            if (type != null) groups.add(type.get("crew_group_id").getAsInt());
        }
        return groups;
    }

    /** The crews the client picked from the offered vehicles ([{crew_id}]). */
    private List<Long> askedCrews(JsonObject body) {
        List<Long> ids = new ArrayList<>();
        if (body.has("vehicles") && body.get("vehicles").isJsonArray()) {
            for (JsonElement v : body.getAsJsonArray("vehicles")) {
                if (v.isJsonObject() && lng(Map.of(), v.getAsJsonObject(), "crew_id", 0) > 0) ids.add(v.getAsJsonObject().get("crew_id").getAsLong());
            }
        }
        return ids;
    }

    /** The crews other bundles hold over [start, end). */
    private java.util.Set<Long> heldCrews(long start, long end) {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (Bundle b : bundles.values()) {
            if (b.cancelled || b.start >= end || b.start + b.hours * 3_600_000 <= start) continue;
            for (long id : b.orderIds) if (orders.get(id).wantedCrew != null) ids.add(orders.get(id).wantedCrew);
        }
        return ids;
    }

    /** The picked crews, or else one crew of each asked group, free over [start, end); null when there are none. */
    private List<Crew> freeCrews(List<Long> picked, List<Integer> groups, long start, long end) {
        java.util.Set<Long> taken = heldCrews(start, end);
        List<Crew> list = new ArrayList<>();
        if (!picked.isEmpty()) {
            for (long id : picked) {
                if (crewById(id) == null || !taken.add(id)) return null;
                list.add(crewById(id));
            }
            return list;
        }
        for (int g : groups) {
            Crew found = null;
            for (Crew c : crews) {
                if (c.group == g && !taken.contains(c.id)) {
                    found = c;
                    break;
                }
            }
            if (found == null) return null;
            taken.add(found.id);
            list.add(found);
        }
        return list;
    }

    /**
     * Whether the vehicles asked for are free over the wanted time; if not, the nearest start (in
     * steps of a quarter hour, within two days) at which they are. The vehicles offered are crews.
     */
    private JsonObject vehicles(JsonObject body, long now) {
        JsonObject type = bundleType(lng(Map.of(), body, "order_bundle_type_id", -1));
        long start = Json.parseTime(str(Map.of(), body, "start_time_iso8601"));
        long hours = lng(Map.of(), body, "duration", type == null ? 1 : type.get("default_duration").getAsLong());
        List<Integer> groups = askedGroups(body);
        List<double[]> pts = points(body.getAsJsonArray("addresses"));
        if (type == null || start < 0 || hours <= 0 || groups.isEmpty() || pts.isEmpty()) {
            return obj("success", false, "incorrect_data", true, "incorrect_data_message", "order bundle type, start, duration, vehicles and addresses required");
        }
        start = Math.max(start, now);
        long at = start;
        List<Crew> free = null;
        for (; at < start + 2 * 86_400_000L && free == null; at += 15 * 60_000L) free = freeCrews(askedCrews(body), groups, at, at + hours * 3_600_000);
        if (free == null) {
            return obj("success", false, "incorrect_data", false, "duration", hours, "start_time_iso8601", Json.iso(start), "vehicles", new JsonArray());
        }
        at -= 15 * 60_000L;
        List<JsonObject> vehicles = new ArrayList<>();
        for (Crew c : free) {
            JsonObject v = crewJson(c, pts.get(0));
            v.addProperty("start_time_iso8601", Json.iso(at));
            v.addProperty("finish_time_iso8601", Json.iso(at + hours * 3_600_000));
            v.addProperty("is_available", at == start);
            vehicles.add(v);
        }
        return obj("success", at == start, "nearest_available_time_iso8601", Json.iso(at), "priority", 0, "duration", hours,
                "start_time_iso8601", Json.iso(at), "can_use_manual_select_mode", true, "incorrect_data", false, "vehicles", arr(vehicles));
    }

    /** A bundle: one prior order for each vehicle, its crew fixed, all from the start time for the duration, when the vehicles are free then. */
    private JsonObject createBundle(User user, JsonObject body, long now) {
        JsonObject check = vehicles(body, now);
        if (!check.get("success").getAsBoolean()) {
            check.addProperty("message", check.has("incorrect_data_message") ? check.get("incorrect_data_message").getAsString() : "vehicles are busy");
            return answer(BAD_REQUEST, check);
        }
        Bundle b = new Bundle();
        b.id = nextId++;
        b.clientId = user.id;
        b.typeId = lng(Map.of(), body, "order_bundle_type_id", -1);
        b.createTime = now;
        b.start = Json.parseTime(check.get("start_time_iso8601").getAsString());
        b.hours = check.get("duration").getAsLong();
        b.comment = str(Map.of(), body, "comment");
        b.addresses = body.getAsJsonArray("addresses");
        for (JsonElement v : check.getAsJsonArray("vehicles")) {
            JsonObject crew = v.getAsJsonObject();
            JsonObject req = obj("addresses", b.addresses, "crew_group_id", crew.get("crew_group_id"), "crew_id", crew.get("crew_id"),
                    "source_time", Json.orderTime(b.start), "source_time_is_now", false, "comment", b.comment);
            b.orderIds.add(createOrder(user, null, req, now, b.id).getAsJsonObject("data").get("order_id").getAsLong());
        }
        bundles.put(b.id, b);
        return answer(OK, obj("order_bundle_id", b.id, "nearest_available_time_iso8601", check.get("nearest_available_time_iso8601"),
                "vehicles", check.get("vehicles")));
    }

    /** new until every vehicle has its crew, confirmed then, completed when all are done. */
    private JsonObject bundleJson(Bundle b) {
        boolean allCrews = true, allDone = true;
        for (long id : b.orderIds) {
            Order o = orders.get(id);
            allCrews &= o.crew != null;
            allDone &= o.state.equals("finished") || o.state.equals("aborted");
        }
        String state = allDone ? "completed" : allCrews ? "confirmed" : "new";
        JsonObject type = bundleType(b.typeId);
        return obj("id", b.id, "comment", b.comment, "order_bundle_type_id", b.typeId, "order_bundle_type", type,
                "start_time_iso8601", Json.iso(b.start), "duration", b.hours, "addresses", b.addresses,
                "address", b.addresses.size() > 0 ? b.addresses.get(0) : null,
                "attributes", type == null ? new JsonArray() : type.get("attributes"), "state", state, "cancelled", b.cancelled);
    }

    /** A PNG of the given size in the car's colour (or a colour made from the driver's name), base64. */
    private static String photo(String seed, int width, int height) throws IOException {
        // The picture is a single flat colour of the requested size, capped at 1024 pixels a side,
        // rather than a real photo of the car or driver.
        Color color;
        try {
            color = Color.decode(seed.startsWith("#") ? seed : colorOf(seed));
        } catch (NumberFormatException e) {
            color = new Color(seed.hashCode());
        }
        BufferedImage img = new BufferedImage(Math.max(1, Math.min(width, 1024)), Math.max(1, Math.min(height, 1024)), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String colorOf(String name) {
        switch (name) {
            case "белый": return "#f5f5f5";
            case "серый": return "#8a8a8a";
            case "синий": return "#2050a0";
            case "чёрный": return "#202020";
            case "красный": return "#b02020";
            case "зелёный": return "#208040";
            default: return String.format("#%06x", name.hashCode() & 0xffffff);
        }
    }

    // endregion
}
