/*
 * Three stateless helpers over company data: JSON to ChatsLinks, choosing a contact phone, and
 * reading tariffs.
 */
package taxi.company;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.format.PhoneUtils;

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDex;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;

public class BradaDexDataExtractor {
    
    /**
     * isJsonObject is always true for a JsonObject, so only null returns null. Fields are mapped
     * by name with default Gson settings.
     */
    public ChatsLinks parseChatsLinks(JsonObject chatsLinksJson) {
        if (chatsLinksJson == null || !chatsLinksJson.isJsonObject()) return null;
        
        Gson gson = new Gson();
        return gson.fromJson(chatsLinksJson, ChatsLinks.class);
    }
    
    /**
     * Prefers the first entry that PhoneUtils.splitPhones returns for the company phone. If there
     * is no company or the phone is empty, it falls back to fallbackPhone, and returns null if
     * that is also empty.
     */
    public String resolvePhone(BradaDexTimestamped company, String fallbackPhone) {
        if (company == null) {
            return (fallbackPhone != null && !fallbackPhone.isEmpty()) ? fallbackPhone : null;
        }
        
        String companyPhone = company.getBradaDex().getPhone();
        if (!TextUtils.isEmpty(companyPhone)) {
            String[] parts = PhoneUtils.splitPhones(companyPhone);
            if (parts.length > 0) {
                return parts[0];
            }
        }
        
        return (fallbackPhone != null && !fallbackPhone.isEmpty()) ? fallbackPhone : null;
    }
    
    /**
     * Returns null when either the wrapper or its inner BradaDex is null.
     */
    public String getCompanyTariffs(BradaDexTimestamped company) {
        if (company == null) return null;
        
        BradaDex bradaDex = company.getBradaDex();
        if (bradaDex == null) return null;
        
        return bradaDex.getTariffs();
    }
}
