/*
 * Rebuilds PromoCode objects from a set of JSON strings with the given Gson. The set's iteration
 * order is kept, and nulls and duplicates are dropped.
 */
package ru.zenrenix.taxophone.provider.promotion_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.logging.Logger2;
import ru.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

/**
 * Turns the stored JSON of promo codes back into PromoCodes; a damaged entry is logged and left
 * out.
 */
public class PromoCodeParser {

    public List<PromoCode> parse(Set<String> codes, Gson gson) {
        List<PromoCode> list = new ArrayList<>();
        if (codes != null) {
            for (String json : codes) {
                try {
                    PromoCode code = gson.fromJson(json, PromoCode.class);
                    // contains relies on PromoCode.equals, so strings that parse to equal codes
                    // give one entry. Gson's null result for empty input or a JSON null is
                    // skipped.
                    if (code != null && !list.contains(code)) {
                        list.add(code);
                    }
                } catch (JsonParseException e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }
        return list;
    }
}
