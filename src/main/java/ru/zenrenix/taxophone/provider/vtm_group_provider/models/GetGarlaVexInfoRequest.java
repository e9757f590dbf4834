/*
 * Carries one key string for a request; it is null until setGarlaVexKey is called.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

@Keep
public class GetGarlaVexInfoRequest {

    private String garlaVexKey;

    public String getGarlaVexKey() {
        return garlaVexKey;
    }

    public void setGarlaVexKey(String garlaVexKey) {
        this.garlaVexKey = garlaVexKey;
    }
}
