// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// sets the application context the SDK reads, and creates the SDK's context in its native core.
package ru.alneria.sdk

import ru.alneria.sdk.map.GlobalMapOptions
import ru.alneria.sdk.platform.AudioDriver
import ru.alneria.sdk.platform.HttpClient

internal fun setGlobalApplicationContext(context: android.content.Context) {
    globalApplicationContext = context
}

internal object Global {
    @JvmStatic
    external fun `$createContext`(
        appContext: android.content.Context,
        appInfo: VendorAppInfo,
        client: HttpClient?,
        driver: AudioDriver?,
        httpOptions: HttpOptions,
        logOptions: LogOptions,
        vendorConfig: VendorConfig,
        keySource: KeySource,
        dataCollectConsent: PersonalDataCollectionConsent,
        mapOptions: GlobalMapOptions
    ): Context
}
