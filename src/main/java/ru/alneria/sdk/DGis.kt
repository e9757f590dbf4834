package ru.alneria.sdk

import ru.alneria.sdk.map.GlobalMapOptions
import ru.alneria.sdk.platform.AudioDriver
import ru.alneria.sdk.platform.HttpClient
import ru.alneria.sdk.platform.LowMemoryHandler
import ru.alneria.sdk.platform.UiThreadExecutor

/**
 * A top-level object, used for global initialization and setup of the SDK.
 * Contains a root of SDK Object Model.
 */
object DGis {

    /**
     * Stays null until the first successful initialize; every later initialize returns this same
     * instance and ignores its arguments.
     */
    private var sdkContext: Context? = null

    /**
     * Registered with the application context only once, inside the first initialize.
     */
    private var lowMemoryHandler = LowMemoryHandler()

    /**
     * Initialize SDK. Use it before accessing other SDK properties
     * @param appContext Android application context
     * @param httpOptions HTTP options in case when custom HTTP client was not specified
     * @param logOptions Logger options for all platform-independent SDK core parts
     * @param vendorConfig Vendor configuration
     * @param keySource Key (API_KEY) providing method
     * @param dataCollectConsent Personal data collection consent
     * @param client Platform HTTP client - custom if specified
     * @param mapOptions Platform map options
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        appContext: android.content.Context,
        httpOptions: HttpOptions = HttpOptions(),
        logOptions: LogOptions = LogOptions(LogLevel.WARNING),
        vendorConfig: VendorConfig = VendorConfig(),
        keySource: KeySource = KeySource(KeyFromAsset("dgissdk.key")),
        dataCollectConsent: PersonalDataCollectionConsent = PersonalDataCollectionConsent.GRANTED,
        client: HttpClient? = null,
        mapOptions: GlobalMapOptions = GlobalMapOptions()
    ): Context {
        // Passes a null audio driver, so this overload always uses the default driver.
        return initialize(
            appContext,
            httpOptions,
            logOptions,
            vendorConfig,
            keySource,
            dataCollectConsent,
            client,
            null,
            mapOptions)
    }

    /**
     * Initialize SDK. Use it before accessing other SDK properties
     * @param appContext Android application context
     * @param httpOptions HTTP options in case when custom HTTP client was not specified
     * @param logOptions Logger options for all platform-independent SDK core parts
     * @param vendorConfig Vendor configuration
     * @param keySource Key (API_KEY) providing method
     * @param dataCollectConsent Personal data collection consent
     * @param client Platform HTTP client - custom if specified
     * @param driver Platform audio driver - custom if specified
     * @param mapOptions Platform map options
     */
    @JvmStatic
    fun initialize(
        appContext: android.content.Context,
        httpOptions: HttpOptions = HttpOptions(),
        logOptions: LogOptions = LogOptions(LogLevel.WARNING),
        vendorConfig: VendorConfig = VendorConfig(),
        keySource: KeySource = KeySource(KeyFromAsset("dgissdk.key")),
        dataCollectConsent: PersonalDataCollectionConsent = PersonalDataCollectionConsent.GRANTED,
        client: HttpClient? = null,
        driver: AudioDriver? = null,
        mapOptions: GlobalMapOptions = GlobalMapOptions()
    ): Context {
        // Not synchronized, so concurrent first calls may both run the setup below.
        if (sdkContext == null) {
            // Logging and the default executor are set before the native library loads, so they
            // are ready for anything the context creation triggers.
            Logger.init(logOptions)
            defaultExecutor = UiThreadExecutor

            setGlobalApplicationContext(appContext)

            // The native library must be loaded before Global.`$createContext`, which calls into
            // it.
            System.loadLibrary("dgismap-10.5.0")

            sdkContext = Global.`$createContext`(
                appContext,
                getAppInfo(appContext),
                client,
                driver,
                httpOptions,
                logOptions,
                vendorConfig,
                keySource,
                dataCollectConsent,
                mapOptions)
            // Runs only after the context exists, so low-memory callbacks never see a null
            // context.
            lowMemoryHandler.register(appContext)
        }
        // Safe to force-unwrap here because the block above assigned it or it was already set.
        return sdkContext!!
    }

    @JvmStatic
    fun context(): Context {
        // Fails fast instead of returning null when initialize has not been called yet.
        if (sdkContext == null) {
            throw RuntimeException("you need initialize DGis SDK first")
        }
        return sdkContext!!
    }

    private fun getAppInfo(appContext: android.content.Context): VendorAppInfo {
        // Flags 0 requests only the basic package info, which is enough for the version fields.
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val packageName = appContext.packageName

        // A null versionName gives an empty prefix; for example, versionName "2.1" and versionCode
        // 7 give "2.1(7)".
        val version = (packageInfo.versionName ?: "") + "(" + packageInfo.versionCode + ")"
        return VendorAppInfo(packageName, version)
    }
}
