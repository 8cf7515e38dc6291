/*
 * Fetches app settings for the ad library, then reshapes the settings and stores them in the app
 * state. Fetches start in two ways: startInitialFetch runs an init fetch with no ad unit, and
 * fetchAdUnitSettings runs a delayed fetch for one ad unit. Both pass checkFetchThrottle, set
 * inProgress and call fetchAndCache. A flag picks who does the fetch: the JavaScript engine, or
 * the native path (fetchCldSettings, then fetchCldOnce, requestCldConfig, the HTTP client and
 * parseCldResponse). runCldFetchGuarded records the attempt and refresh times that
 * checkFetchThrottle reads next time, and mutex guards the refresh time and the clearing of
 * inProgress.
 */
package dramerex

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock

import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest
import com.google.android.libraries.ads.mobile.sdk.internal.initialization.ConfigLoaderRequest
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import unnamed.AdUnitIdComparator
import unnamed.AppSettingsLoader
import unnamed.Clock
import unnamed.Fh0
import unnamed.GmaResult
import unnamed.HttpClient
import unnamed.JavascriptEngine
import unnamed.TraceLogger

/**
 * Fetches the app settings from the CLD endpoint, either through the JavaScript engine or
 * natively, stores them in the [appState] and throttles repeated fetches.
 */
class ConfigLoader(
        val backgroundContext: CoroutineContext,
        val backgroundScope: CoroutineScope,
        val context: Context,
        val initializationConfigWrapper: InitializationConfigWrapper,
        val afmaVersion: String,
        val javascriptEngine: JavascriptEngine,
        val appState: AppState,
        val adapterInitializer: AdapterInitializer,
        val traceLogger: TraceLogger,
        val clock: Clock,
        val flags: GmaFlags,
        val rootTraceCreator: RootTraceCreator,
        val consentManager: ConsentManager,
        val httpClient: HttpClient,
        val gmaUtil: GmaUtil,
        val inspectorManager: Fh0<InspectorManager>
) : BaseLoader(), AppSettingsLoader {

    /**
     * Guards lastRefreshMs when it is written in runCldFetchGuarded and read in
     * timeSinceLastRefresh, and guards the reset of inProgress in fetchAndCache.
     */
    val mutex = Mutex()

    /**
     * Elapsed-realtime timestamp of the latest fetch attempt, whether it succeeded or failed;
     * INFINITE means no attempt has been made yet.
     */
    var lastAttemptMs = Duration.INFINITE

    /**
     * Time of the last successful fetch, used for refresh throttling.
     */
    var lastRefreshMs = Duration.INFINITE

    /**
     * Set to true by the callers of fetchAndCache right after checkFetchThrottle passes, and set
     * back to false by fetchAndCache when it finishes, so overlapping triggers are refused while a
     * fetch runs.
     */
    var inProgress = false

    /**
     * Checks that no fetch is running and that enough time has passed to allow another CLD fetch.
     */
    suspend fun checkFetchThrottle(): Boolean {
        // The checks run in order and the first failing one returns false: a fetch already
        // running, app state asking to skip, the attempt window, then the refresh window.
        if (this.inProgress) {
            return false
        }

        if (appState.shouldSkipAppSettingsFetch()) {
            return false
        }

        // INFINITE marks "never attempted", so the first attempt is never throttled.
        if (lastAttemptMs != Duration.INFINITE) {
            // Both sides are elapsed-realtime durations. For example, with the 5 s default, a last
            // attempt at 100 s and a current time of 103 s give 3 s, which is below 5 s, so the
            // fetch is refused.
            val sinceLastAttempt =
                    SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS) - lastAttemptMs
            val throttleInterval: Duration =
                    flags.getValue(
                            "gads:fetch_app_settings_using_cld:throttle_interval_ms",
                            5.seconds,
                            FlagReader.MILLIS_DURATION
                    )

            if (sinceLastAttempt < throttleInterval) {
                return false
            }
        }

        // Only a successful fetch sets lastRefreshMs, so after a failure this window stays closed
        // or open just as it was, and only the shorter attempt window applies. With the 2 h
        // default, a refresh 30 minutes ago blocks the fetch.
        if (lastRefreshMs != Duration.INFINITE) {
            val sinceLastRefresh =
                    SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS) - lastRefreshMs
            val refreshInterval: Duration =
                    flags.getValue(
                            "gads:fetch_app_settings_using_cld:refresh_interval_ms",
                            2.hours,
                            FlagReader.MILLIS_DURATION
                    )

            if (sinceLastRefresh < refreshInterval) {
                return false
            }
        }

        // Every window has passed or was never set. The caller must now set inProgress before it
        // starts the fetch.
        return true
    }

    /**
     * Fetches the app settings for the ad unit of the given request after a delay. The fetch runs
     * on the background context.
     *
     * @param request The [BaseRequest] containing the ad unit ID.
     */
    override suspend fun fetchAdUnitSettings(
            request: BaseRequest
    ) {
        // Returns after the flag-driven delay and the fetch itself, so the caller suspends for at
        // least that long. The Boolean result is dropped.
        scheduleFetchWithDelay(request.adUnitId)
    }

    /**
     * Attempts to fetch CLD settings, with retries for initial fetches.
     *
     * @param request The [ConfigLoaderRequest] containing fetch parameters.
     * @return The parsed settings on success, or the error.
     */
    suspend fun fetchCldSettings(request: ConfigLoaderRequest): GmaResult<*> {
        // A flag that is missing falls back to 0 retries, which means a single attempt.
        val retries: Int =
                flags.getValue(
                        "gads:cld_request_retries",
                        0,
                        FlagReader.INT
                )

        var currentInterval: Duration =
                flags.getValue(
                        "gads:cld_request_throttle_interval_ms",
                        5.seconds,
                        FlagReader.MILLIS_DURATION
                )

        // If the flag gives a negative retry count, no fetch is tried and the failure below is
        // returned at once.
        if (retries >= 0) {
            var currentRetry = 0

            while (true) {
                val result = fetchCldOnce(request)
                // Only init fetches are retried. For an init fetch with retries = 2 and a 5 s
                // interval: attempt 1 fails, wait 5 s; attempt 2 fails, wait 15 s; attempt 3
                // returns its result whether it succeeded or not.
                if (result is GmaSuccess<*> ||
                                (result is GmaError &&
                                        (!request.isCalledFromInit || currentRetry == retries))
                ) {
                    // Success, or an error that is not retried.
                    return result
                }

                // Waits before the next attempt, tripling the delay each time.
                delay(currentInterval)
                // The interval grows by a factor of three after each wait, so the waits run 5 s,
                // 15 s, 45 s, and so on.
                currentInterval *= 3
                if (currentRetry == retries) {
                    break
                }

                currentRetry++
            }
        }

        // Reached when the retry count is negative, or when the loop ends after its last wait
        // without returning.
        return GmaFailure(
                "Failed to successfully fetch app settings after all retries.",
                GmaErrorCode.INTERNAL_ERROR
        )
    }

    /**
     * Builds the CLD request, sends it and parses the response.
     *
     * @param request The [ConfigLoaderRequest] containing fetch parameters.
     * @return The parsed settings on success, or the error.
     */
    suspend fun fetchCldOnce(request: ConfigLoaderRequest): GmaResult<*> {
        // requestCldConfig fails with INVALID_REQUEST when neither the app id nor the ad unit id
        // matches the flag patterns; that error is passed up without any HTTP call.
        val requestResult = requestCldConfig(request)
        if (requestResult is GmaError) {
            return requestResult
        }
        val httpRequest = (requestResult as GmaSuccess<*>).value as HttpRequest

        val responseResult = httpClient.execute(httpRequest)
        if (responseResult is GmaError) {
            return responseResult
        }
        // A response with a null body is read as empty text.
        val body = ((responseResult as GmaSuccess<*>).value as HttpResponse).body
        val responseText = if (body != null) body.readText() else ""

        return try {
            // Gson returns null when the text is empty, so an empty body ends in the parse failure
            // below. Malformed JSON ends in the same failure through the catch.
            val responseJson = Gson().fromJson(responseText, JsonObject::class.java)
            if (responseJson == null) {
                GmaFailure("Failed to parse CLD response.", GmaErrorCode.INTERNAL_ERROR)
            } else {
                parseCldResponse(responseJson)
            }
        } catch (e: JsonSyntaxException) {
            GmaFailure("Failed to parse CLD response.", GmaErrorCode.INTERNAL_ERROR)
        }
    }

    /**
     * Prepares and executes the CLD fetch, then clears the in-progress flag.
     *
     * @param isCalledFromInit Whether the fetch was started by initialization.
     * @param adUnitId The ad unit ID to fetch settings for.
     * @return `true` if the settings were fetched and stored, `false` otherwise.
     */
    suspend fun fetchAndCache(isCalledFromInit: Boolean, adUnitId: String?): Boolean {
        // A missing config gives an empty application id. requestCldConfig then has to find ids
        // through the ad unit id.
        val applicationId = initializationConfigWrapper.getConfig()?.applicationId.orEmpty()
        val packageName = context.packageName
        var code: Int? = null

        try {
            val appInfo = context.applicationInfo
            if (appInfo != null) {
                // The version code stays null when there is no application info or the package
                // cannot be found; requestCldConfig leaves out vnm when it is null.
                code = context.packageManager.getPackageInfo(appInfo.packageName, 0).versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // The version code stays unknown.
            code = null
        }

        val experimentIds = flags.experiments.experimentIds()
        val loaderRequest =
                ConfigLoaderRequest(
                    applicationId,
                    adUnitId,
                    isCalledFromInit,
                    packageName,
                    code,
                    afmaVersion,
                    experimentIds
                )

        // Only the JavaScript path uses this JSON form. The native path passes loaderRequest
        // itself to fetchCldSettings.
        val requestJson = Gson().toJsonTree(loaderRequest).asJsonObject
        val loaderEnabled: Boolean =
                flags.getValue(
                        "gads:fetch_cld_in_native:enabled",
                        false,
                        FlagReader.BOOLEAN
                )

        // On the native path, an error result or a success value that is not a JsonObject becomes
        // null, and runCldFetchGuarded treats null as a failed fetch.
        val isSuccessful =
                if (!loaderEnabled) {
                    runCldFetchGuarded { javascriptEngine.fetchAppSettings(requestJson) }
                } else {
                    runCldFetchGuarded {
                        (fetchCldSettings(loaderRequest) as? GmaSuccess<*>)?.value as? JsonObject
                    }
                }

        // Adapters are told about new settings only after a successful fetch that did not come
        // from initialization, and only when the post-fetch update is enabled or has a sample rate
        // above zero. They are told in a separate coroutine, so this method does not wait for
        // them.
        if ((flags.isPostFetchUpdateEnabled || flags.postFetchUpdateSampleRate > 0.0) &&
                        isSuccessful &&
                        !isCalledFromInit
        ) {
            backgroundScope.launch(EmptyCoroutineContext) {
                adapterInitializer.onAppSettingsUpdated()
            }
        }

        // This runs after both paths and both results, so checkFetchThrottle can allow the next
        // fetch even after a failure.
        mutex.withLock {
            inProgress = false
        }

        return isSuccessful
    }

    /**
     * Gets the time elapsed since the settings were last fetched.
     *
     * @return The elapsed time in milliseconds, or 0 if the settings were never fetched.
     */
    suspend fun timeSinceLastRefresh(): Long {
        // Mixes a raw elapsed-realtime millisecond count with the stored duration. For example, a
        // refresh at 1,000 ms and a current time of 4,000 ms give 3,000.
        return mutex.withLock {
            if (lastRefreshMs == Duration.INFINITE) {
                0L
            } else {
                SystemClock.elapsedRealtime() - lastRefreshMs.inWholeMilliseconds
            }
        }
    }

    /**
     * Waits for a configured delay, then runs a throttled fetch on the background context.
     *
     * @param adUnitId The ad unit ID used to fetch settings for.
     * @return `true` if the settings were fetched and stored, `false` otherwise.
     */
    suspend fun scheduleFetchWithDelay(adUnitId: String): Boolean {
        // The flag is read in seconds, so the 60 s default postpones every per-ad-unit fetch by a
        // minute before throttling is even checked.
        val delayDuration: Duration =
                flags.getValue(
                        "gads:cld_fetch_delay_on_cache_hit",
                        60.seconds,
                        FlagReader.SECONDS_DURATION
                )

        delay(delayDuration)

        // The throttle check and the setting of inProgress run together on the background context.
        // fetchAndCache runs with isCalledFromInit = false, so fetchCldSettings does not retry and
        // the adapter update can fire.
        return withContext(backgroundContext) {
            if (checkFetchThrottle()) {
                inProgress = true
                fetchAndCache(false, adUnitId)
            } else {
                false
            }
        }
    }

    /** Replaces the characters listed by the flags with `\x{hex}` escapes for use in a regex. */
    fun escapeForRegex(s: String): String {
        // Which characters count as special comes from the flags. Characters not in that set pass
        // through unchanged.
        val specialChars = flags.regexSpecialChars()
        val result = StringBuilder()
        for (ch in s) {
            if (specialChars.contains(ch)) {
                // Uses the character code in lowercase hex with no padding; a character with code
                // 46, for example, becomes \x{2e}.
                val hex = ch.code.toString(16)
                result.append("\\x{$hex}")
            } else {
                result.append(ch)
            }
        }
        return result.toString()
    }

    /** Builds a regex pattern to match ad unit IDs. */
    fun buildAdUnitRegex(adUnitId: String, matchChildAdUnits: Boolean): String {
        val escapedId = escapeForRegex(adUnitId)
        // Matches the id itself, with or without one trailing slash.
        val baseRegex = "^$escapedId/?$"
        // Matches the id followed by a slash, any number of slash pairs, and then a character that
        // is not a slash. This covers ids nested under the given one.
        val innerRegex = "^$escapedId/(//)*[^/]"

        var processedBaseRegex = baseRegex
        var processedInnerRegex = innerRegex

        // Puts an optional ",digits" suffix after the first run of digits in each pattern. For
        // "/6499/a" with nothing escaped, the base becomes "^/6499(,\d+)?/a/?$".
        if (matchChildAdUnits) {
            val digitRegex = Regex("\\d+")

            // find returns only the first digit run. An escape such as \x{2e} that comes before
            // the id's own digits would supply that first run instead.
            val baseMatch = digitRegex.find(baseRegex)
            if (baseMatch != null) {
                val range = baseMatch.range
                val value = baseMatch.value + "(,\\d+)?"
                processedBaseRegex =
                        baseRegex.replaceRange(range, value)
            }

            // At this point processedInnerRegex still equals innerRegex, so the range found here
            // fits the string that is rewritten below.
            val innerMatch = digitRegex.find(processedInnerRegex)
            if (innerMatch != null) {
                val range = innerMatch.range
                val value = innerMatch.value + "(,\\d+)?"
                processedInnerRegex =
                        innerRegex.replaceRange(
                                        range,
                                        value
                                )
            }
        }

        // The two patterns are joined as alternatives, so one entry matches both the id and the
        // ids below it.
        return "$processedBaseRegex|$processedInnerRegex"
    }

    /**
     * Normalizes the CLD server response into the app settings format.
     *
     * @param response The CLD response.
     * @return A [GmaResult] containing the app settings on success or an error.
     */
    fun parseCldResponse(
            response: JsonObject
    ): GmaResult<*> {
        // Any status other than 1, or no status at all, ends with a failure. A status that cannot
        // be read as an int makes asInt throw, and that exception reaches the caller.
        val statusElement = response.get("status")
        if (statusElement == null || statusElement.asInt != 1) {
            return GmaFailure("Response status not OK - " + response.get("status"))
        }

        val trueValues = flags.truthyValues()
        // common_settings is created if it is missing. The values gathered below (app_id, loeid,
        // eoid_opt_in, opt-out platforms, gmp_app_id) are all stored in it.
        val commonSettings = JsonUtils.getOrCreateObject(response, "common_settings")
        JsonUtils.putIfNotNull(commonSettings, "app_id", response.get("app_id"))
        // The response object is changed in place. Moved or unwanted keys are removed so that the
        // JSON stored at the end holds only the reshaped layout.
        response.remove("prefetch_directive")
        response.remove("persistable_banner_ad_unit_ids")

        val expParams = JsonUtils.getObject(response, "exp_param", null)

        val eids: MutableCollection<String>
        val loeidArray =
                expParams?.let { JsonUtils.getArray(it, "loeid") }
        if (expParams != null && loeidArray != null) {
            // LinkedHashSet drops duplicate loeid values and keeps their first-seen order. For
            // example, ["a","b","a"] becomes ["a","b"].
            eids = LinkedHashSet()
            for (element in loeidArray) {
                eids.add(element.asString)
            }
        } else {
            eids = LinkedHashSet()
        }

        // exp_param is removed only when it gave at least one loeid. Otherwise it stays in the
        // response as it was.
        if (eids.isNotEmpty()) {
            commonSettings.add("loeid", Gson().toJsonTree(eids.toList()))
            response.remove("exp_param")
        }

        // A server TTL is kept as is. When there is none, the 3-day default is written as 259200
        // seconds.
        if (!response.has("cache_ttl_sec")) {
            val defaultTtl: Duration =
                    flags.getValue(
                            "gads:default_cld_ttl_secs",
                            3.days,
                            FlagReader.SECONDS_DURATION
                    )
            response.addProperty("cache_ttl_sec", defaultTtl.inWholeSeconds)
        }

        // The older key ad_unit_settings is moved to ad_unit_id_settings. If both keys exist, the
        // older array replaces the newer one.
        val adUnitSettingsArray = JsonUtils.getArray(response, "ad_unit_settings")
        if (adUnitSettingsArray != null) {
            response.add("ad_unit_id_settings", adUnitSettingsArray)
            response.remove("ad_unit_settings")
        }

        // First pass: for each entry whose is_mediation is truthy, that value is copied into its
        // request_signals object, which is created if needed.
        val adUnitIdSettings = JsonUtils.getArray(response, "ad_unit_id_settings")
        if (adUnitIdSettings != null) {
            for (element in adUnitIdSettings) {
                if (element.isJsonObject) {
                    val adUnitObj = element.asJsonObject
                    val isMediationJson = adUnitObj.get("is_mediation")
                    if (JsonUtils.isTrue(isMediationJson, trueValues)) {
                        val requestSignals = JsonUtils.getOrCreateObject(adUnitObj, "request_signals")
                        requestSignals.add("is_mediation", isMediationJson)
                    }
                }
            }

            // With the default pattern, only ids that begin with a slash and a run of digits are
            // kept, such as "/123/banner".
            val inventoryRegex =
                    Regex(
                            flags.getValue(
                                    "gads:ad_manager_inventory_unit_regex",
                                    "^/(\\d+)(/.*)?$",
                                    FlagReader.STRING
                            )
                    )

            // Ids are grouped by their format string. Entries that have no id, no format or an id
            // that does not match the pattern are left out of the patterns.
            val groupedAdUnits = mutableMapOf<String, MutableList<String>>()
            for (element in adUnitIdSettings) {
                if (element.isJsonObject) {
                    val adUnitObj = element.asJsonObject
                    val idJson = adUnitObj.get("ad_unit_id")
                    val id = idJson?.asString
                    val formatJson = adUnitObj.get("format")
                    val format = formatJson?.asString

                    // asString throws if ad_unit_id or format is a JSON object or array, and that
                    // exception leaves parseCldResponse.
                    if (!id.isNullOrEmpty() && !format.isNullOrEmpty() && inventoryRegex.matches(id)) {
                        groupedAdUnits.getOrPut(format) { mutableListOf() }.add(id)
                    }
                }
            }

            if (groupedAdUnits.isNotEmpty()) {
                val shouldMatchChildAdUnits: Boolean =
                        flags.getValue(
                                "gads:match_child_ad_unit_regex:enabled",
                                true,
                                FlagReader.BOOLEAN
                        )

                // Builds ad_unit_patterns as an object keyed by format. Each entry has one
                // including regex, an empty excluding list, and the id it stands for.
                val patternsArray = JsonObject()
                for ((format, adUnitList) in groupedAdUnits) {
                    val patternArray = JsonArray()
                    // The list order follows AdUnitIdComparator; the pattern array for each format
                    // keeps that order.
                    val sortedAdUnits = adUnitList.sortedWith(AdUnitIdComparator())

                    for (adUnitId in sortedAdUnits) {
                        val includingArray = JsonArray()
                        includingArray.add(buildAdUnitRegex(adUnitId, shouldMatchChildAdUnits))

                        val patternObj = JsonObject()
                        patternObj.add("including", includingArray)
                        patternObj.add("excluding", JsonArray())
                        patternObj.addProperty("effective_ad_unit_id", adUnitId)

                        patternArray.add(patternObj)
                    }

                    patternsArray.add(format, patternArray)
                }
                response.add("ad_unit_patterns", patternsArray)
            }
        }

        // initializer_settings.config is created if it is missing. Only the adapter entries named
        // in the flag list below are rewritten.
        val initializerRoot = JsonUtils.getOrCreateObject(response, "initializer_settings")
        val initializerConfig = JsonUtils.getOrCreateObject(initializerRoot, "config")

        // The flag can replace this list of adapter class names. Each name is looked up as a key
        // in the initializer config.
        val colonyAdapterNames: List<String> =
                flags.getValue(
                        "gads:ad_colony_adapters_name_list_for_cld",
                        listOf(
                                "GADMediationAdapterAdColony",
                                "GADMAdapterAdColony",
                                "com.google.ads.mediation.adcolony.AdColonyMediationAdapter",
                                "com.jirbo.adcolony.AdColonyAdapter"
                        ),
                        FlagReader.STRING_LIST
                )

        // Adapters that are missing or have no data array are skipped and left untouched.
        for (colonyAdapterName in colonyAdapterNames) {
            val colonyAdapterConfig = JsonUtils.getObject(
                    initializerConfig,
                    colonyAdapterName,
                    null
            )
                    ?: continue

            val colonyAdapterZoneIds = JsonUtils.getArray(colonyAdapterConfig, "data")
                    ?: continue

            val arr = JsonArray()
            for (element in colonyAdapterZoneIds) {
                if (element.isJsonObject) {
                    val zoneIdObj = element.asJsonObject
                    val zoneData = JsonUtils.getObject(zoneIdObj, "data", null)
                            ?: continue
                    // Each of zone_id and zone_ids is passed as the value for the other key, so
                    // that a zone given under either key can end up under both.
                    JsonUtils.putIfNotNull(zoneData, "zone_ids", zoneData.get("zone_id"))
                    JsonUtils.putIfNotNull(zoneData, "zone_id", zoneData.get("zone_ids"))

                    // An entry is kept only when zone_id, zone_ids and app_id are all present.
                    // Entries that are not objects or have no data object are dropped.
                    if (zoneData.has("zone_id") &&
                                    zoneData.has("zone_ids") &&
                                    zoneData.has("app_id")
                    ) {
                        arr.add(zoneIdObj)
                    }
                }
            }

            // The filtered array replaces the original data array of this adapter.
            colonyAdapterConfig.add("data", arr)
        }

        // The permissions are read before the key is removed from the response, and they are
        // stored only as derived flags in common_settings.
        val publisherPermissions = JsonUtils.getArray(response, "publisher_permissions")
        response.remove("publisher_permissions")

        val sameAppKeyOptOutPlatforms = mutableListOf<String>()
        val p13nOptOutPlatforms = mutableListOf<String>()
        // Opt-in starts true only for a non-empty array. An object whose eoid_enabled is not
        // truthy turns it false, and once false it stays false. Elements that are not objects do
        // not count.
        var isEoidOptIn = publisherPermissions != null && publisherPermissions.size() > 0

        val permissionsArray = publisherPermissions ?: JsonArray()
        for (element in permissionsArray) {
            if (element.isJsonObject) {
                val platformObj = element.asJsonObject
                // The opt-in check runs before the platform check, so an entry with no platform
                // can still turn opt-in off.
                if (isEoidOptIn) {
                    isEoidOptIn = JsonUtils.isTrue(
                            platformObj.get("eoid_enabled"),
                            trueValues
                    )
                }

                // An entry without a platform adds nothing to the opt-out lists.
                val platformId = platformObj.get("platform")?.asString ?: continue

                val sameAppKeyOptOut = JsonUtils.isTrue(
                        platformObj.get("same_app_key_opt_out"),
                        trueValues
                )
                if (sameAppKeyOptOut) {
                    sameAppKeyOptOutPlatforms.add(platformId)
                }

                val sameAppKeyP13nDisabled = JsonUtils.isTrue(
                        platformObj.get("same_app_key_p13n_disabled"),
                        trueValues
                )
                if (sameAppKeyP13nDisabled) {
                    p13nOptOutPlatforms.add(platformId)
                }
            }
        }

        // Written every time, so a response without publisher permissions gets false.
        commonSettings.addProperty("eoid_opt_in", isEoidOptIn)

        if (sameAppKeyOptOutPlatforms.isNotEmpty()) {
            commonSettings.add(
                    "same_app_key_opt_out_platforms",
                    Gson().toJsonTree(sameAppKeyOptOutPlatforms)
            )
        }

        if (p13nOptOutPlatforms.isNotEmpty()) {
            commonSettings.add(
                    "same_app_key_p13n_disabled_platforms",
                    Gson().toJsonTree(p13nOptOutPlatforms)
            )
        }

        // Of the platform settings only ga_settings.gmp_app_id is kept. The rest is removed with
        // the key, and odf_settings is removed as well.
        val platformSettings = JsonUtils.getObject(response, "platform_settings", null)
        response.remove("platform_settings")

        val gmpSettings = platformSettings?.let { JsonUtils.getObject(it, "ga_settings", null) }
        val gmpMeasurementId = gmpSettings?.get("gmp_app_id")
        JsonUtils.putIfNotNull(commonSettings, "gmp_app_id", gmpMeasurementId)
        response.remove("odf_settings")

        // When signal_adapters is missing or empty, it is built from the older adapter_settings
        // array. Each object there becomes one adapter entry.
        var signalAdapters = JsonUtils.getArray(response, "signal_adapters")
        if (signalAdapters == null || signalAdapters.size() == 0) {
            val oldAdapterSettings =
                    JsonUtils.getArray(response, "adapter_settings")
            if (oldAdapterSettings != null && oldAdapterSettings.size() > 0) {
                val newSignalAdapters = JsonArray()
                for (element in oldAdapterSettings) {
                    if (element.isJsonObject) {
                        val adapterSettingsObj = element.asJsonObject
                        val signalAdapterObj = JsonObject()
                        JsonUtils.putIfNotNull(
                                signalAdapterObj,
                                "adapter_class_name",
                                adapterSettingsObj.get("adapter_class_name")
                        )

                        val permissionSet = JsonUtils.getArray(
                                adapterSettingsObj,
                                "permission_set"
                        )
                        if (permissionSet != null) {
                            // True only if every object in permission_set has
                            // collect_secure_signals set to true. A missing value counts as false,
                            // and an empty permission_set gives true. keep_for_rendering below
                            // follows the same rule with enable_rendering.
                            var collectSecureSignals = true
                            for (permission in permissionSet) {
                                if (permission.isJsonObject) {
                                    val collectVal =
                                            permission.asJsonObject.get("collect_secure_signals")
                                    if (collectVal == null || !collectVal.asBoolean) {
                                        collectSecureSignals = false
                                        break
                                    }
                                }
                            }
                            // With no permission_set, neither collect_signals nor
                            // keep_for_rendering is written.
                            signalAdapterObj.addProperty("collect_signals", collectSecureSignals)

                            var keepForRendering = true
                            for (permission in permissionSet) {
                                if (permission.isJsonObject) {
                                    val renderVal =
                                            permission.asJsonObject.get("enable_rendering")
                                    if (renderVal == null || !renderVal.asBoolean) {
                                        keepForRendering = false
                                        break
                                    }
                                }
                            }
                            signalAdapterObj.addProperty(
                                    "keep_for_rendering",
                                    keepForRendering
                            )
                        }
                        newSignalAdapters.add(signalAdapterObj)
                    }
                }
                signalAdapters = newSignalAdapters
                response.add("signal_adapters", newSignalAdapters)
            }
        }

        // Runs on signal_adapters from the server as well as on the array built above.
        if (signalAdapters != null && signalAdapters.size() != 0) {
            val filteredAdapters = JsonArray()
            for (element in signalAdapters) {
                if (element.isJsonObject) {
                    val adapterObj = element.asJsonObject
                    val keepForRendering =
                            JsonUtils.isTrue(
                                    adapterObj.get("keep_for_rendering"),
                                    trueValues
                            )

                    // Adapters whose keep_for_rendering is truthy are dropped from the final list.
                    // Elements that are not objects are dropped too.
                    if (!keepForRendering) {
                        filteredAdapters.add(adapterObj)
                    }
                }
            }
            response.add("signal_adapters", filteredAdapters)
        }

        // The settings are wrapped in the same shape the JavaScript path returns: a success flag,
        // the settings as one JSON string, and an empty error reason.
        val finalResponse = JsonObject()
        finalResponse.addProperty("isSuccessful", true)
        finalResponse.addProperty("appSettingsJson", response.toString())
        finalResponse.addProperty("errorReason", "")

        return GmaSuccess(finalResponse)
    }

    /**
     * Builds the HTTP request that fetches the CLD settings.
     *
     * @param request The request data containing necessary identifiers and versions.
     * @return A [GmaResult] containing the HTTP request or an error.
     */
    suspend fun requestCldConfig(
            request: ConfigLoaderRequest
    ): GmaResult<*> {

        // A GmaUtil check chooses the host; the path and query parameters are the same for both
        // hosts.
        val baseUrl = if (gmaUtil.useMediationDomain()) {
            "https://mediation.goog"
        } else {
            "https://googleads.g.doubleclick.net"
        }

        val clientBuilder =
                HttpRequestBuilder().setUrl("${baseUrl}/getconfig/pubsetting")
                        .addQueryParameter("app_name", request.packageName)
                        .addQueryParameter("eid", request.experimentIds)
                        .addQueryParameter("js", request.afmaVersion)

        // vnm is added only when the version code is known.
        val versionCode = request.versionCode
        if (versionCode != null) {
            clientBuilder.addQueryParameter("vnm", versionCode.toInt().toString())
        }

        // aie=1 is added only when the inspector is enabled.
        val inspector = inspectorManager.get()
        if (inspector.isInspectorEnabled()) {
            clientBuilder.addQueryParameter("aie", "1")
        }

        val appId = request.appId
        val adUnitId = request.adUnitId

        // The app id is matched first, then the inventory pattern, then the ad unit id, and the
        // first match returns the request. Each pattern needs at least two capture groups, which
        // is what groupValues.size > 2 checks.
        val clientPattern = Regex(flags.clientAppIdRegex())

        val clientMatch = clientPattern.find(appId)
        // Capture group 1 is sent under the CLIENT parameter's first key, and group 2 as
        // admob_appcc.
        if (clientMatch != null && clientMatch.groupValues.size > 2) {
            val appIdKey = UrlParameter.CLIENT.firstUrlKey
            val clientIdVal = clientMatch.groupValues[1]
            val keyVal = clientMatch.groupValues[2]

            clientBuilder.addQueryParameter(appIdKey, clientIdVal)
            clientBuilder.addQueryParameter("admob_appcc", keyVal)
            return GmaSuccess(clientBuilder.build())
        }

        // Tried only when the client pattern does not match. Group 1 is sent as iu and group 2 as
        // msid.
        val inuPattern = Regex(flags.inventoryAppIdRegex())

        val inuMatch = inuPattern.find(appId)
        if (inuMatch != null && inuMatch.groupValues.size > 2) {
            val iuIdVal = inuMatch.groupValues[1]
            val msIdVal = inuMatch.groupValues[2]

            clientBuilder.addQueryParameter("iu", iuIdVal)
            clientBuilder.addQueryParameter("msid", msIdVal)
            return GmaSuccess(clientBuilder.build())
        }

        // Init fetches pass no ad unit, so they need the app id to match one of the two patterns
        // above.
        if (adUnitId == null) {
            return GmaFailure("No client id found.", GmaErrorCode.INVALID_REQUEST)
        }

        // As a last resort the ad unit id is used. Group 1 is sent as client and group 2 as
        // slotname.
        val slotNamePattern = Regex(flags.adUnitIdRegex())

        val slotMatch = slotNamePattern.find(adUnitId)
        if (slotMatch != null && slotMatch.groupValues.size > 2) {
            val clientIdVal = slotMatch.groupValues[1]
            val slotNameVal = slotMatch.groupValues[2]

            clientBuilder.addQueryParameter("client", clientIdVal)
            clientBuilder.addQueryParameter("slotname", slotNameVal)
            return GmaSuccess(clientBuilder.build())
        }

        // Like the missing-ad-unit case, this ends in INVALID_REQUEST, and fetchCldSettings does
        // not retry it for fetches that did not come from init.
        return GmaFailure("No ad unit id match found.", GmaErrorCode.INVALID_REQUEST)
    }

    /**
     * Runs a CLD fetch, records the refresh time and stores the settings. Errors are reported and
     * logged.
     *
     * @param fetch Produces the app settings, or `null` if none were fetched.
     * @return `true` if the settings were fetched and stored, `false` otherwise.
     */
    suspend fun runCldFetchGuarded(fetch: suspend () -> JsonObject?): Boolean {
        // The attempt time is stored before the fetch, so a failed fetch also starts the attempt
        // throttle window.
        lastAttemptMs = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
        // A null result counts as a failure. It skips the success branch and reaches the failure
        // trace at the end.
        try {
            val response = fetch()
            if (response != null) {
                // The refresh time is written only after a non-null result. That opens the refresh
                // window that checkFetchThrottle checks.
                mutex.withLock {
                    lastRefreshMs = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
                }

                // The stored timestamp is wall-clock time, while the throttle times use elapsed
                // realtime.
                appState.saveAppSettings(response, System.currentTimeMillis())

                // The trace runs in its own coroutine. timeSinceLastRefresh takes the mutex there,
                // after the lock above has been released.
                backgroundScope.launch(EmptyCoroutineContext) {
                    rootTraceCreator.traceAppSettingsFetch(true, timeSinceLastRefresh())
                }
                return true
            }
        } catch (e: Exception) {
            // The reporter is set not to rethrow, so the exception is logged and the method goes
            // on to the failure trace and returns false.
            val reporter = getExceptionReporter()
            reporter.options().rethrow = false
            reporter.report(e)
            (traceLogger as TraceLoggerImpl).logException("ConfigLoader.executeCldFetch", e)
        }

        // Reached after a null result or a caught exception. Trace failures report the elapsed
        // time since the last successful refresh, or 0 if there has never been one.
        backgroundScope.launch(EmptyCoroutineContext) {
            rootTraceCreator.traceAppSettingsFetch(false, timeSinceLastRefresh())
        }
        return false
    }

    /**
     * Starts the initial settings fetch in the background.
     *
     * @return A [GmaResult] containing [Unit].
     */
    override suspend fun startInitialFetch(): GmaResult<Unit> {
        // Runs in init mode with no ad unit. A fetch from here is retried by fetchCldSettings, and
        // it does not notify adapters when it finishes.
        backgroundScope.launch(EmptyCoroutineContext) {
            if (checkFetchThrottle()) {
                inProgress = true
                fetchAndCache(true, null)
            }
        }
        // Returns success as soon as the coroutine is launched, before the throttle check or the
        // fetch runs, so this result says nothing about whether any settings were fetched.
        return GmaSuccess(Unit)
    }
}
