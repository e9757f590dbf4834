package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.Json.obj;

/**
 * The payment gate, JSON:API style: cards bound by their owners after an amount check, order
 * payments that go from pending to success (or wait for a confirmation code above a limit), tips
 * and balance top-ups that reach the client's account. Answers {status, body} pairs.
 */
final class Gate {
    static final double CONFIRM_ABOVE = 5000;

    private final SecureRandom random = new SecureRandom();
    private final long stepMillis;
    World world;
    private long nextId = 1;

    final Map<String, JsonObject> cards = new LinkedHashMap<>();          // id -> card (with owner_id, token)
    final Map<String, JsonObject> authorizations = new LinkedHashMap<>(); // id -> {card, amount}
    final Map<String, JsonObject> payments = new LinkedHashMap<>();
    final Map<String, JsonObject> tips = new LinkedHashMap<>();
    final Map<String, JsonObject> wallets = new LinkedHashMap<>();
    final Map<String, JsonObject> refills = new LinkedHashMap<>();
    final Map<String, JsonObject> deviceInfo = new LinkedHashMap<>();
    final Map<String, String> lastConfirmCodes = new LinkedHashMap<>();
    final Map<String, JsonObject> forms = new LinkedHashMap<>();          // id -> card form session {owner_id, authorization}

    static final class Answer {
        final int status;
        final JsonObject body;
        String page, location; // the card form's HTML page; where the browser goes next

        Answer(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    Gate(long stepMillis) {
        this.stepMillis = stepMillis;
    }

    private String id(String prefix) {
        return prefix + (nextId++);
    }

    private static Answer ok(JsonObject body) {
        return new Answer(200, body);
    }

    private static Answer notFound() {
        return new Answer(404, obj("errors", obj("status", 404, "title", "Not Found")));
    }

    private static Answer invalid(String title) {
        return new Answer(422, obj("errors", obj("status", 422, "title", title)));
    }

    private static JsonObject attributes(JsonObject body) {
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        return data.has("attributes") ? data.getAsJsonObject("attributes") : new JsonObject();
    }

    /** The card as the gate shows it: the number masked. */
    private static JsonObject cardView(JsonObject card) {
        JsonObject attrs = card.getAsJsonObject("attributes").deepCopy();
        attrs.remove("token");
        return obj("id", card.get("id"), "type", "cards", "attributes", attrs);
    }

    JsonArray cardsOf(String owner) {
        JsonArray out = new JsonArray();
        for (JsonObject c : cards.values()) {
            if (c.get("owner_id").getAsString().equals(owner) && !c.getAsJsonObject("attributes").get("hidden").getAsBoolean()) {
                out.add(cardView(c));
            }
        }
        return out;
    }

    /** One call: HTTP method, path below /gate/{version}/, query and body. */
    synchronized Answer handle(String method, List<String> path, Map<String, String> q, JsonObject body) {
        long now = System.currentTimeMillis();
        for (JsonObject p : payments.values()) settle(p, now);
        for (JsonObject p : wallets.values()) {
            settle(p, now);
            flatten(p.getAsJsonObject("data"));
        }
        String first = path.isEmpty() ? "" : path.get(0);
        if (first.equals("owners") && path.size() >= 3 && path.get(2).equals("cards")) {
            String owner = path.get(1);
            if (path.size() == 3 && method.equals("GET")) {
                JsonArray list = new JsonArray();
                boolean hidden = "true".equals(q.get("include_hidden"));
                boolean familyOnly = "true".equals(q.get("family"));
                for (JsonObject c : cards.values()) {
                    JsonObject a = c.getAsJsonObject("attributes");
                    if (!c.get("owner_id").getAsString().equals(owner)) continue;
                    if (a.get("hidden").getAsBoolean() && !hidden) continue;
                    if (familyOnly && !a.get("family_available").getAsBoolean()) continue;
                    list.add(cardView(c));
                }
                return ok(obj("data", list, "meta", obj("count", list.size())));
            }
            if (path.size() == 4 && path.get(3).equals("meta")) {
                int n = cardsOf(owner).size();
                return ok(obj("meta", obj("text", n == 0 ? "Карт нет: привяжите карту для оплаты поездок"
                        : "Привязано карт: " + n + ". Оплата спишется после поездки")));
            }
            JsonObject card = path.size() == 4 ? cards.get(path.get(3)) : null;
            if (card == null || !card.get("owner_id").getAsString().equals(owner)) return notFound();
            if (method.equals("DELETE")) {
                cards.remove(card.get("id").getAsString());
                return new Answer(204, null);
            }
            JsonObject a = attributes(body);
            if (a.has("family_available")) card.getAsJsonObject("attributes").add("family_available", a.get("family_available"));
            if (a.has("hidden")) card.getAsJsonObject("attributes").add("hidden", a.get("hidden"));
            return new Answer(204, null);
        }
        switch (first) {
            case "cards":
                return bind(attributes(body));
            case "authorizations": {
                String code = Json.str(Map.of(), attributes(body), "confirm_code");
                if (code == null && body.has("meta")) code = Json.str(Map.of(), body.getAsJsonObject("meta"), "confirm_code");
                return authorize(path.size() >= 2 ? path.get(1) : null, code);
            }
            case "forms":
                return form(method, path, body);
            case "apps":
                return app(method, path, q, body, now);
            default:
                return notFound();
        }
    }

    /** The owner confirms a card with the amount held on it. */
    private Answer authorize(String authId, String code) {
        JsonObject auth = authId == null ? null : authorizations.get(authId);
        if (auth == null) return notFound();
        if (!auth.get("amount").getAsString().equals(code)) return invalid("wrong confirmation amount");
        JsonObject card = auth.getAsJsonObject("card");
        card.getAsJsonObject("attributes").addProperty("authorized", true);
        cards.put(card.get("id").getAsString(), card);
        authorizations.remove(authId);
        return ok(obj("data", cardView(card)));
    }

    /**
     * The gate's card form (a session asked for with an empty card): GET shows it, a posted card is
     * bound as the app binds one and the page asks for the amount held on it, the posted amount
     * confirms the card and sends the browser on to the form's done address.
     */
    private Answer form(String method, List<String> path, JsonObject body) {
        JsonObject session = path.size() >= 2 ? forms.get(path.get(1)) : null;
        if (session == null) return notFound();
        String base = world.documentsBase + "/gate/v1/forms/" + path.get(1);
        String fields = "<p>Номер карты <input name=\"card_number\"></p><p>Срок (ММ/ГГ) <input name=\"card_expiry\"></p>"
                + "<p>CVV <input name=\"card_cvv\"></p><p>Владелец <input name=\"card_holder\"></p>";
        String error = "";
        if (path.size() == 3 && path.get(2).equals("done")) return page(200, "<p>Карта привязана</p>");
        if (method.equals("POST") && body.has("confirm_code") && session.has("authorization")) {
            Answer a = authorize(session.get("authorization").getAsString(), Json.str(Map.of(), body, "confirm_code"));
            if (a.status == 200) {
                Answer done = page(303, "<p>Карта привязана</p>");
                done.location = base + "/done";
                return done;
            }
            fields = "<p>Сумма, удержанная на карте <input name=\"confirm_code\"></p>";
            error = "<p>Неверная сумма</p>";
        } else if (method.equals("POST")) {
            JsonObject card = body.deepCopy();
            card.add("owner_id", session.get("owner_id"));
            Answer a = bind(card);
            if (a.status == 200) {
                session.add("authorization", a.body.getAsJsonObject("data").get("id"));
                fields = "<p>Сумма, удержанная на карте <input name=\"confirm_code\"></p>";
            } else {
                error = "<p>" + a.body.getAsJsonObject("errors").get("title").getAsString() + "</p>";
            }
        }
        return page(200, "<form method=\"post\" action=\"" + base + "\">" + error + fields + "<input type=\"submit\" value=\"OK\"></form>");
    }

    private static Answer page(int status, String html) {
        Answer a = new Answer(status, null);
        a.page = "<html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>";
        return a;
    }

    /** A new card: the number must pass the Luhn check and the expiry (MM/YY) lie ahead; the owner confirms it with the amount held on it. An empty card asks for the gate's card form. */
    private Answer bind(JsonObject a) {
        String number = Json.str(Map.of(), a, "card_number");
        String expiry = Json.str(Map.of(), a, "card_expiry");
        String owner = Json.str(Map.of(), a, "owner_id");
        if (owner != null && (number == null || number.isEmpty())) {
            String formId = id("form");
            forms.put(formId, obj("owner_id", owner));
            return ok(obj("data", obj("id", formId, "type", "authorizations", "attributes", obj(
                    "confirmation", "web_form", "authorization_path", world.documentsBase + "/gate/v1/forms/" + formId))));
        }
        if (number == null || owner == null) return invalid("card_number and owner_id required");
        number = number.replaceAll("\\D", "");
        if (number.length() < 12 || !luhn(number)) return invalid("wrong card number");
        if (expiry == null || !expiry.trim().matches("(0?[1-9]|1[0-2])/(\\d{2}|\\d{4})")) return invalid("wrong expiry date");
        if (expired(expiry)) return invalid("card expired");
        String brand = number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard" : number.startsWith("2") ? "mir" : "card";
        String masked = number.substring(0, 6) + "X".repeat(number.length() - 10) + number.substring(number.length() - 4);
        String cardId = id("");
        JsonObject card = obj("id", cardId, "owner_id", owner, "attributes", obj("number", masked, "brand", brand,
                "payment_system", brand, "authorized", false, "family_available", false, "hidden", false,
                "aggregator_type", "gate", "token", id("tok")));
        String amount = String.format(java.util.Locale.US, "%.2f", (1 + random.nextInt(99)) / 100.0 + random.nextInt(9));
        String authId = id("auth");
        authorizations.put(authId, obj("card", card, "amount", amount));
        lastConfirmCodes.put(owner, amount);
        System.out.println("[gate] held " + amount + " on card " + masked + " of owner " + owner);
        boolean app2app = a.has("app2app") && a.get("app2app").getAsBoolean();
        return ok(obj("data", obj("id", authId, "type", "authorizations", "attributes", obj(
                "confirmation", app2app ? "app2app" : "amount", "card_id", cardId,
                "authorization_path", app2app ? "/gate/authorizations/" + authId : null))));
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static boolean expired(String expiry) {
        String[] p = expiry.split("/");
        try {
            int month = Integer.parseInt(p[0].trim()), year = Integer.parseInt(p[1].trim());
            if (year < 100) year += 2000;
            java.time.YearMonth ym = java.time.YearMonth.of(year, month);
            return ym.isBefore(java.time.YearMonth.now(Json.ZONE));
        } catch (RuntimeException e) {
            return true;
        }
    }

    private Answer app(String method, List<String> path, Map<String, String> q, JsonObject body, long now) {
        if (path.size() < 3) return notFound();
        String app = path.get(1), kind = path.get(2);
        JsonObject a = attributes(body);
        switch (kind) {
            case "balance_payments": {
                if (path.size() == 4) return find(refills, path.get(3));
                double amount = Json.dbl(Map.of(), a, "amount", 0);
                String receiver = Json.str(Map.of(), a, "receiver_id");
                World.User user = receiver == null ? null : world.userById(Long.parseLong(receiver));
                if (amount <= 0 || user == null) return invalid("amount and receiver_id required");
                synchronized (world) {
                    user.balance += amount;
                    world.operation(user, amount, "replenish_balance", null, "Пополнение баланса", now);
                }
                return ok(store(refills, "balance_payments", a, "success", q.get("sender"), now));
            }
            case "order_payments":
            case "card_payments": {
                if (path.size() >= 4) {
                    JsonObject p = payments.get(path.get(3));
                    if (p == null) return notFound();
                    if (path.size() == 5 && path.get(4).equals("confirm")) {
                        String code = body.has("meta") ? Json.str(Map.of(), body.getAsJsonObject("meta"), "confirm_code") : null;
                        JsonObject attrs = p.getAsJsonObject("data").getAsJsonObject("attributes");
                        if (!attrs.get("status").getAsString().equals("waiting_confirm")) return invalid("nothing to confirm");
                        if (!p.getAsJsonObject("meta").get("confirm_code_expected").getAsString().equals(code)) return invalid("wrong code");
                        attrs.addProperty("status", "success");
                        attrs.addProperty("updated_at", Json.iso(now));
                        attrs.addProperty("finished", Json.iso(now));
                        p.getAsJsonObject("meta").remove("confirmation");
                        p.getAsJsonObject("meta").remove("confirmation_path");
                    }
                    return ok(view(p));
                }
                JsonObject card = cardByToken(q.get("card_token"));
                double amount = Json.dbl(Map.of(), a, "amount", 0);
                if (amount <= 0) return invalid("amount required");
                String source = card != null ? card.get("id").getAsString() : q.get("card_token");
                if (source == null || source.isEmpty()) return invalid("card_token required");
                JsonObject p = store(payments, "order_payments", a, amount > CONFIRM_ABOVE ? "waiting_confirm" : "pending", app, now);
                p.getAsJsonObject("data").getAsJsonObject("attributes").addProperty("card_id", source);
                if (amount > CONFIRM_ABOVE) {
                    String code = String.format("%06d", random.nextInt(1_000_000));
                    p.getAsJsonObject("meta").addProperty("confirm_code_expected", code);
                    // the code is typed in the app; its path is where the confirm call goes
                    p.getAsJsonObject("meta").addProperty("confirmation", "amount");
                    p.getAsJsonObject("meta").addProperty("confirmation_path",
                            "apps/" + app + "/order_payments/" + p.getAsJsonObject("data").get("id").getAsString() + "/confirm");
                    lastConfirmCodes.put(app, code);
                    System.out.println("[gate] confirmation code for payment " + p.getAsJsonObject("data").get("id").getAsString() + ": " + code);
                }
                return ok(view(p));
            }
            case "wallet_transactions": {
                if (path.size() == 4) {
                    JsonObject t = wallets.get(path.get(3));
                    if (t == null) return notFound();
                    String token = Json.str(Map.of(), a, "token");
                    if (token == null || token.isEmpty()) return invalid("token required");
                    JsonObject d = t.getAsJsonObject("data");
                    if (a.has("amount")) d.getAsJsonObject("attributes").add("amount", a.get("amount"));
                    if (a.has("order_id")) d.getAsJsonObject("attributes").add("order_id", a.get("order_id"));
                    d.getAsJsonObject("attributes").addProperty("status", "success");
                    d.getAsJsonObject("attributes").addProperty("updated_at", Json.iso(now));
                    d.getAsJsonObject("attributes").addProperty("finished", Json.iso(now));
                    flatten(d);
                    return ok(view(t));
                }
                if (Json.dbl(Map.of(), a, "amount", -1) < 0) return invalid("amount required");
                boolean charge = a.has("charge") && a.get("charge").getAsBoolean();
                JsonObject t = store(wallets, "wallet_transactions", a, charge ? "pending" : "created", app, now);
                flatten(t.getAsJsonObject("data"));
                return ok(view(t));
            }
            case "wallet_refills": {
                double amount = Json.dbl(Map.of(), a, "amount", 0);
                String receiver = Json.str(Map.of(), a, "receiver_id");
                String token = Json.str(Map.of(), a, "token");
                World.User user = receiver == null || receiver.isEmpty() ? null : world.userById(Long.parseLong(receiver));
                if (amount <= 0 || user == null || token == null || token.isEmpty()) return invalid("amount, receiver_id and token required");
                user.balance += amount;
                world.operation(user, amount, "replenish_balance", null, "Пополнение баланса (" + Json.str(Map.of(), a, "pay_system") + ")", now);
                return ok(store(refills, "balance_payments", a, "success", app, now));
            }
            case "tips": {
                if (path.size() == 4) return find(tips, path.get(3));
                if (Json.dbl(Map.of(), a, "amount", 0) <= 0) return invalid("amount required");
                // paid from one of the app owner's cards, for the owner's finished order
                JsonObject card = cards.get(String.valueOf(q.get("sender")));
                if (card == null || !card.get("owner_id").getAsString().equals(app)) return invalid("sender must be a card of " + app);
                JsonObject t = store(tips, "tips_by_order", a, "success", q.get("sender"), now);
                String id = t.getAsJsonObject("data").get("id").getAsString();
                if (!world.tipped(app, Json.str(Map.of(), a, "order_id"), "/gate/v1/apps/" + app + "/tips/" + id)) {
                    tips.remove(id);
                    return invalid("no finished order " + Json.str(Map.of(), a, "order_id") + " of " + app);
                }
                t.getAsJsonObject("data").getAsJsonObject("attributes").addProperty("card_id", card.get("id").getAsString());
                return ok(view(t));
            }
            case "device_info": {
                JsonObject info = body.has("data") ? body.getAsJsonObject("data").getAsJsonObject("info") : null;
                JsonObject d = deviceInfo.get(app);
                if (d == null) {
                    d = obj("owner_id", app, "created_at", Json.iso(now));
                    deviceInfo.put(app, d);
                }
                d.add("info", info);
                d.addProperty("updated_at", Json.iso(now));
                return ok(d);
            }
            case "orders": {
                if (path.size() < 5) return notFound();
                JsonObject found = null;
                for (JsonObject p : payments.values()) {
                    JsonObject attrs = p.getAsJsonObject("data").getAsJsonObject("attributes");
                    if (attrs.has("order_id") && attrs.get("order_id").getAsString().equals(path.get(3))) found = p;
                }
                return found == null ? notFound() : ok(view(found));
            }
            default:
                return notFound();
        }
    }

    private JsonObject cardByToken(String token) {
        for (JsonObject c : cards.values()) {
            if (c.get("id").getAsString().equals(token) || c.getAsJsonObject("attributes").get("token").getAsString().equals(token)) return c;
        }
        return null;
    }

    private JsonObject store(Map<String, JsonObject> table, String type, JsonObject attributes, String status, String initiator, long now) {
        String id = id(type.substring(0, 3));
        JsonObject attrs = attributes.deepCopy();
        attrs.addProperty("status", status);
        attrs.addProperty("created", Json.iso(now));
        attrs.addProperty("updated_at", Json.iso(now));
        if (!status.equals("pending") && !status.equals("waiting_confirm") && !status.equals("created")) attrs.addProperty("finished", Json.iso(now));
        if (initiator != null) attrs.addProperty("initiator_id", initiator);
        if (!attrs.has("currency")) attrs.addProperty("currency", "RUB");
        JsonObject record = obj("data", obj("id", id, "type", type, "attributes", attrs), "meta", obj("created", now));
        table.put(id, record);
        return record;
    }

    /** Wallet transactions carry their amount, status and card at the top of "data" too. */
    private static void flatten(JsonObject data) {
        JsonObject attrs = data.getAsJsonObject("attributes");
        for (String k : new String[]{"amount", "status", "card_id"}) if (attrs.has(k)) data.add(k, attrs.get(k));
    }

    private static JsonObject view(JsonObject record) {
        JsonObject v = record.deepCopy();
        v.getAsJsonObject("meta").remove("confirm_code_expected");
        v.getAsJsonObject("meta").addProperty("status", v.getAsJsonObject("data").getAsJsonObject("attributes").get("status").getAsString());
        return v;
    }

    private Answer find(Map<String, JsonObject> table, String id) {
        JsonObject r = table.get(id);
        return r == null ? notFound() : ok(view(r));
    }

    /** A pending payment is done one step after it was made. */
    private void settle(JsonObject p, long now) {
        JsonObject attrs = p.getAsJsonObject("data").getAsJsonObject("attributes");
        if (attrs.get("status").getAsString().equals("pending") && now - p.getAsJsonObject("meta").get("created").getAsLong() >= stepMillis) {
            attrs.addProperty("status", "success");
            attrs.addProperty("updated_at", Json.iso(now));
            attrs.addProperty("finished", Json.iso(now));
        }
    }

    /** The status of the last payment made for an order, "" when there is none. */
    synchronized String orderPaymentStatus(long orderId) {
        String status = "";
        for (JsonObject p : payments.values()) {
            JsonObject attrs = p.getAsJsonObject("data").getAsJsonObject("attributes");
            if (attrs.has("order_id") && attrs.get("order_id").getAsString().equals(String.valueOf(orderId))) {
                settle(p, System.currentTimeMillis());
                status = attrs.get("status").getAsString();
            }
        }
        return status;
    }

    /** Whether the owner's card can hold an order's sum: success for the owner's own card, failed otherwise. */
    synchronized String holdState(String owner, String cardId) {
        JsonObject card = cardId == null ? null : cards.get(cardId);
        return card != null && card.get("owner_id").getAsString().equals(owner) ? "success" : "failed";
    }

    /** Charges a finished order to the owner's card (auto payment). */
    synchronized void chargeOrder(String owner, String cardId, long orderId, double amount) {
        JsonObject card = cardId == null ? null : cards.get(cardId);
        if (card == null || !card.get("owner_id").getAsString().equals(owner)) return;
        JsonObject p = store(payments, "order_payments", obj("amount", amount, "order_id", String.valueOf(orderId),
                "account_id", owner, "description", "Заказ " + orderId), "pending", owner, System.currentTimeMillis());
        p.getAsJsonObject("data").getAsJsonObject("attributes").addProperty("card_id", cardId);
    }
}
