/*
 * Wraps an OkHttpClient to talk to the driver backend over JSON and multipart HTTP. Each public
 * suspend method moves to Dispatchers.IO, builds a request through requestBuilder, which resolves
 * the URL against baseUrl and adds the Accept, Origin and tenant headers, and runs it through
 * executeJson. executeJson returns the response body as a JSONObject or throws DriverApiException
 * on a non-2xx status. The client is built with a PersistentCookieJar over the caller's
 * KeyValueStore, so every call shares that jar's cookies. parseWorkQueue, parsePayoutOverview and
 * parseAppUpdate turn payloads into model objects, failing on missing required keys and filling
 * defaults for optional ones.
 */
package live.agentjack.noqueueeats.driver.data

import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.agentjack.noqueueeats.driver.BuildConfig
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Only create and createForTesting can build an instance; the three fields are fixed for its
 * lifetime and shared by every request it sends.
 */
class DriverApiClient private constructor(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val tenantSlug: String,
) {
    /**
     * Sign-in takes two round trips: the first resolves the contact email into a workspace email,
     * and the second signs in with the returned "email" field. If the first payload lacks "email",
     * getString throws JSONException and no sign-in request is sent; otherwise the second response
     * is returned.
     */
    suspend fun signIn(contactEmail: String, password: String): JSONObject = withContext(Dispatchers.IO) {
        val emailPayload = postJson(
            "/api/auth/workspace-email",
            JSONObject()
                .put("workspaceKind", "DRIVER")
                .put("workspaceKey", "noqueueeats")
                .put("contactEmail", contactEmail),
        )
        postJson(
            "/api/auth/sign-in/email",
            JSONObject()
                .put("email", emailPayload.getString("email"))
                .put("password", password)
                .put("callbackURL", "/driver"),
        )
    }

    /**
     * Returns the server's JSON as it stands; a rejected sign-up surfaces as DriverApiException
     * from executeJson.
     */
    suspend fun signUp(name: String, email: String, phone: String, password: String) = withContext(Dispatchers.IO) {
        postJson(
            "/api/mobile/driver/sign-up",
            JSONObject()
                .put("name", name)
                .put("email", email)
                .put("phone", phone)
                .put("password", password),
        )
    }

    suspend fun requestPasswordReset(email: String) = withContext(Dispatchers.IO) {
        postJson("/api/mobile/driver/forgot-password", JSONObject().put("email", email))
    }

    /**
     * The body is an empty JSON object, so the request carries no field naming the driver; only
     * cookies and headers go with it.
     */
    suspend fun resendVerificationEmail() = withContext(Dispatchers.IO) {
        postJson("/api/mobile/driver/verification-email/resend", JSONObject())
    }

    /**
     * Text fields go in as plain form parts and legalConsent is always sent as "true"; the three
     * evidence files are attached through addEvidence under their part names.
     */
    suspend fun submitApplication(application: DriverApplicationUpload) = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("licenseCode", application.licenseCode)
            .addFormDataPart("licenseExpiry", application.licenseExpiry)
            .addFormDataPart("vehicleMake", application.vehicleMake)
            .addFormDataPart("vehicleModel", application.vehicleModel)
            .addFormDataPart("vehicleColor", application.vehicleColor)
            .addFormDataPart("vehicleRegistration", application.vehicleRegistration)
            .addFormDataPart("vehicleLicenseDiskExpiry", application.vehicleLicenseDiskExpiry)
            .addFormDataPart("vehicleType", application.vehicleType)
            .addFormDataPart("vehiclePlate", application.vehiclePlate)
            .addFormDataPart("legalConsent", "true")
            .addEvidence("licenseDocument", application.licenseDocument)
            .addEvidence("vehicleLicenseDiskDocument", application.vehicleLicenseDiskDocument)
            .addEvidence("identitySelfie", application.identitySelfie)
            .build()
        // Goes through requestBuilder directly instead of postJson because the body is multipart,
        // and MultipartBody supplies its own Content-Type with the boundary.
        val request = requestBuilder("/api/mobile/driver/application").post(body).build()
        executeJson(request)
    }

    suspend fun configurePayoutAccount(
        bank: DriverPayoutBank,
        accountName: String,
        accountNumber: String,
    ) = withContext(Dispatchers.IO) {
        // The bank goes as one string joining code and name with " | ", so a bank with code "001"
        // and name "Alpha" is sent as "001 | Alpha".
        postJson(
            "/api/mobile/driver/payout-account",
            JSONObject()
                .put("bank", "${bank.code} | ${bank.name}")
                .put("accountName", accountName)
                .put("accountNumber", accountNumber),
        )
    }

    suspend fun workQueue(): DriverWorkQueue = withContext(Dispatchers.IO) {
        val payload = getJson("/api/mobile/driver/work-queue")
        parseWorkQueue(payload)
    }

    suspend fun notifications(): List<DriverNotification> = withContext(Dispatchers.IO) {
        // getJSONArray throws JSONException if "notifications" is missing; readAt becomes null
        // when the key is absent or null.
        val array = getJson("/api/mobile/driver/notifications").getJSONArray("notifications")
        array.objects().map { item ->
            DriverNotification(
                id = item.getString("id"),
                title = item.getString("title"),
                body = item.getString("body"),
                readAt = item.optNullableString("readAt"),
                createdAt = item.getString("createdAt"),
            )
        }
    }

    /**
     * Sends a PATCH whose body is {"notificationIds": [...]}; an empty list still sends an empty
     * array.
     */
    suspend fun markNotificationsRead(ids: List<String>) = withContext(Dispatchers.IO) {
        val request = requestBuilder("/api/mobile/driver/notifications")
            .patch(
                JSONObject()
                    .put("notificationIds", JSONArray(ids))
                    .toString()
                    .toRequestBody(JSON),
            )
            .header("Content-Type", "application/json")
            .build()
        executeJson(request)
    }

    suspend fun appUpdateInfo(): AppUpdateInfo = withContext(Dispatchers.IO) {
        // The manifest URL is absolute, so url() passes it through unchanged, but the Origin and
        // tenant headers are still attached.
        parseAppUpdate(getJson(BuildConfig.UPDATE_MANIFEST_URL))
    }

    suspend fun setAvailability(status: String) = withContext(Dispatchers.IO) {
        postJson("/api/mobile/driver/availability", JSONObject().put("status", status))
    }

    /**
     * issueNote and deliveryPin are optional; null or blank values are left out of the body rather
     * than sent empty.
     */
    suspend fun transitionAssignment(
        assignmentId: String,
        nextStatus: String,
        issueNote: String? = null,
        deliveryPin: String? = null,
    ) = withContext(Dispatchers.IO) {
        postJson(
            "/api/mobile/driver/assignments/$assignmentId/transition",
            JSONObject()
                .put("nextStatus", nextStatus)
                .apply {
                    issueNote?.takeIf(String::isNotBlank)?.let { put("issueNote", it) }
                    // The PIN goes out under the key deliveryConfirmationCode, not deliveryPin.
                    deliveryPin?.takeIf(String::isNotBlank)?.let { put("deliveryConfirmationCode", it) }
                },
        )
    }

    /**
     * clientLocationId, coordinates and timestamp are always sent; the assignment id is placed in
     * the path, not the body.
     */
    suspend fun uploadLocation(payload: DriverLocationPayload) = withContext(Dispatchers.IO) {
        postJson(
            "/api/mobile/driver/assignments/${payload.assignmentId}/locations",
            JSONObject()
                .put("clientLocationId", payload.clientLocationId)
                .put("latitude", payload.latitude)
                .put("longitude", payload.longitude)
                .put("recordedAt", payload.recordedAtIso)
                .apply {
                    // Accuracy, heading and speed are added only when present, so a fix without
                    // speed sends no speedKph key at all.
                    payload.accuracyM?.let { put("accuracyM", it) }
                    payload.heading?.let { put("heading", it) }
                    payload.speedKph?.let { put("speedKph", it) }
                },
        )
    }

    /**
     * Accepts a path relative to baseUrl or a full http(s) URL; see url().
     */
    private fun getJson(pathOrUrl: String): JSONObject {
        val request = requestBuilder(pathOrUrl).get().build()
        return executeJson(request)
    }

    /**
     * Sets Content-Type explicitly next to the body's JSON media type so the header is present on
     * every JSON POST.
     */
    private fun postJson(path: String, body: JSONObject): JSONObject {
        val request = requestBuilder(path)
            .post(body.toString().toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .build()
        return executeJson(request)
    }

    /**
     * Origin is baseUrl with trailing slashes removed, and every request carries the tenant slug
     * in x-agent-jack-tenant.
     */
    private fun requestBuilder(pathOrUrl: String): Request.Builder {
        return Request.Builder()
            .url(url(pathOrUrl))
            .header("Accept", "application/json")
            .header("Origin", baseUrl.trimEnd('/'))
            .header("x-agent-jack-tenant", tenantSlug)
    }

    /**
     * Reads the whole body before checking the status, and use closes the response on every path.
     * A blank body becomes an empty object, so a blank 2xx returns {}. Non-JSON on a 2xx rethrows
     * the JSONException. Transport failures from execute() propagate unchanged.
     */
    private fun executeJson(request: Request): JSONObject {
        client.newCall(request).execute().use { response ->
            val text = response.body.string()
            // An error page that isn't JSON still ends as the status code's DriverApiException.
            val payload = if (text.isBlank()) JSONObject() else try {
                JSONObject(text)
            } catch (error: JSONException) {
                if (response.isSuccessful) throw error else JSONObject()
            }
            // For a 403 whose body is {"code":"X","error":"Denied"}, this throws
            // DriverApiException(403, "X", "Denied"); without an "error" field the HTTP reason
            // phrase is used.
            if (!response.isSuccessful) {
                val code = payload.optNullableString("code")
                throw DriverApiException(response.code, code, payload.optString("error", response.message))
            }
            return payload
        }
    }

    /**
     * No slash is inserted between base and path, so relative paths must start with "/"; trimming
     * the base's trailing slash stops a base ending in "/" from producing "//api/...".
     */
    private fun url(pathOrUrl: String): String {
        return if (pathOrUrl.startsWith("https://") || pathOrUrl.startsWith("http://")) {
            pathOrUrl
        } else {
            "${baseUrl.trimEnd('/')}$pathOrUrl"
        }
    }

    /**
     * The keys actor, driver, driver.payoutAccount, driver.activeAssignments, payoutBanks and
     * recentAssignments are required, and any missing one throws JSONException. payoutOverview and
     * latestApplication may be absent.
     */
    private fun parseWorkQueue(json: JSONObject): DriverWorkQueue {
        val actor = json.getJSONObject("actor")
        val driver = json.getJSONObject("driver")
        val payoutAccount = driver.getJSONObject("payoutAccount")
        val payoutOverview = driver.optJSONObject("payoutOverview")
        // Each active assignment needs an "order" object with orderNumber; its other order fields
        // are nullable.
        val assignments = driver.getJSONArray("activeAssignments").objects().map { item ->
            val order = item.getJSONObject("order")
            DriverAssignment(
                id = item.getString("id"),
                status = item.getString("status"),
                orderNumber = order.getString("orderNumber"),
                customerName = order.optString("customerName"),
                customerPhone = order.optNullableString("customerPhone"),
                vendorName = order.optNullableString("vendorName"),
                branchName = order.optNullableString("branchName"),
                pickupAddress = order.optNullableString("pickupAddress"),
                pickupLatitude = order.optNullableDouble("pickupLatitude"),
                pickupLongitude = order.optNullableDouble("pickupLongitude"),
                deliveryAddress = order.optNullableString("deliveryAddress"),
                deliveryLatitude = order.optNullableDouble("deliveryLatitude"),
                deliveryLongitude = order.optNullableDouble("deliveryLongitude"),
                deliveryInstructions = order.optNullableString("deliveryInstructions"),
                estimatedDistanceKm = order.optNullableString("estimatedDistanceKm"),
                estimatedDurationMinutes = order.optIntOrNull("estimatedDurationMinutes"),
                lastLocationUpdatedAt = item.optNullableString("lastLocationUpdatedAt"),
            )
        }
        // latestApplication is null when the key is absent; when present, its id and status are
        // required.
        val latestApplication = json.optJSONObject("latestApplication")?.let { application ->
            DriverApplicationSummary(
                id = application.getString("id"),
                status = application.getString("status"),
                reviewNotes = application.optNullableString("reviewNotes"),
                reviewedAt = application.optNullableString("reviewedAt"),
                updatedAt = application.optNullableString("updatedAt"),
            )
        }
        return DriverWorkQueue(
            actor = DriverActor(
                id = actor.getString("id"),
                name = actor.optString("name", "Driver"),
                email = actor.optString("email"),
                emailVerified = actor.optBoolean("emailVerified"),
            ),
            driver = DriverProfile(
                id = driver.getString("id"),
                phone = driver.optNullableString("phone"),
                status = driver.optString("status"),
                isAvailable = driver.optBoolean("isAvailable"),
                legalVerificationStatus = driver.optString("legalVerificationStatus"),
                vehicleType = driver.optNullableString("vehicleType"),
                vehiclePlate = driver.optNullableString("vehiclePlate"),
                vehicleMake = driver.optNullableString("vehicleMake"),
                vehicleModel = driver.optNullableString("vehicleModel"),
                vehicleColor = driver.optNullableString("vehicleColor"),
                vehicleRegistration = driver.optNullableString("vehicleRegistration"),
                payoutAccount = DriverPayoutAccount(
                    ready = payoutAccount.optBoolean("ready"),
                    bankCode = payoutAccount.optNullableString("bankCode"),
                    bankName = payoutAccount.optNullableString("bankName"),
                    accountName = payoutAccount.optNullableString("accountName"),
                    accountLast4 = payoutAccount.optNullableString("accountLast4"),
                    configuredAt = payoutAccount.optNullableString("configuredAt"),
                ),
                payoutOverview = parsePayoutOverview(payoutOverview),
                activeAssignments = assignments,
            ),
            payoutBanks = json.getJSONArray("payoutBanks").objects().map { item ->
                DriverPayoutBank(
                    code = item.getString("code"),
                    name = item.getString("name"),
                )
            },
            latestApplication = latestApplication,
            recentAssignments = json.getJSONArray("recentAssignments").objects().map { item ->
                val order = item.getJSONObject("order")
                // Recent assignments follow the same shape as active ones but keep only summary
                // fields and delivery timestamps.
                RecentDriverAssignment(
                    id = item.getString("id"),
                    status = item.getString("status"),
                    orderNumber = order.getString("orderNumber"),
                    customerName = order.optString("customerName"),
                    vendorName = order.optNullableString("vendorName"),
                    assignedAt = item.optNullableString("assignedAt"),
                    deliveredAt = item.optNullableString("deliveredAt"),
                    deliveryProofMethod = item.optNullableString("deliveryProofMethod"),
                )
            },
        )
    }

    /**
     * A null overview yields the same values each field falls back to below: zero balances, a
     * 100.00 minimum, a 3.00 fee, 0 percent progress and THURSDAY, so the two sets of defaults
     * must be changed together.
     */
    private fun parsePayoutOverview(json: JSONObject?): DriverPayoutOverview {
        if (json == null) {
            return DriverPayoutOverview(
                transfersEnabled = false,
                currency = "",
                availableGross = "0.00",
                reservedGross = "0.00",
                accruedGross = "0.00",
                minimumGross = "100.00",
                transferFee = "3.00",
                remainingToMinimum = "100.00",
                progressPercent = 0,
                payoutDay = "THURSDAY",
                recentPayouts = emptyList(),
            )
        }
        // A missing recentPayouts array gives an empty list, and a payout without an "error"
        // object gets null errorCode and errorMessage.
        val payouts = json.optJSONArray("recentPayouts")?.objects()?.map { item ->
            val error = item.optJSONObject("error")
            DriverPayoutSummary(
                id = item.getString("id"),
                grossAmount = item.optString("grossAmount", "0.00"),
                feeAmount = item.optString("feeAmount", "0.00"),
                netAmount = item.optString("netAmount", "0.00"),
                currency = item.optString("currency", ""),
                status = item.optString("status"),
                errorCode = error?.optNullableString("code"),
                errorMessage = error?.optNullableString("message"),
                periodStart = item.optString("periodStart"),
                periodEnd = item.optString("periodEnd"),
                scheduledFor = item.optString("scheduledFor"),
                submittedAt = item.optNullableString("submittedAt"),
                succeededAt = item.optNullableString("succeededAt"),
                failedAt = item.optNullableString("failedAt"),
                reversedAt = item.optNullableString("reversedAt"),
                createdAt = item.optString("createdAt"),
            )
        }.orEmpty()
        return DriverPayoutOverview(
            transfersEnabled = json.optBoolean("transfersEnabled", false),
            currency = json.optString("currency", ""),
            availableGross = json.optString("availableGross", "0.00"),
            reservedGross = json.optString("reservedGross", "0.00"),
            accruedGross = json.optString("accruedGross", "0.00"),
            minimumGross = json.optString("minimumGross", "100.00"),
            transferFee = json.optString("transferFee", "3.00"),
            remainingToMinimum = json.optString("remainingToMinimum", "100.00"),
            progressPercent = json.optInt("progressPercent", 0).coerceIn(0, 100),
            payoutDay = json.optString("payoutDay", "THURSDAY"),
            recentPayouts = payouts,
        )
    }

    internal fun parseAppUpdate(json: JSONObject): AppUpdateInfo {
        val apkUrl = json.getString("apkUrl")
        if (!apkUrl.startsWith("https://")) {
            throw IOException("The update manifest returned an insecure APK URL.")
        }
        return AppUpdateInfo(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            minimumSupportedVersionCode = json.optInt("minimumSupportedVersionCode", 1),
            packageName = json.optString("packageName", BuildConfig.APPLICATION_ID),
            apkUrl = apkUrl,
            sha256 = json.getString("sha256").lowercase(Locale.ROOT),
            releaseNotes = json.optNullableString("releaseNotes"),
        )
    }

    companion object {
        /**
         * Media type for the JSON request bodies built in postJson and markNotificationsRead.
         */
        private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

        /**
         * Builds the production client with the base URL and tenant from BuildConfig and a cookie
         * jar persisted in store.
         */
        fun create(store: KeyValueStore): DriverApiClient {
            val cookieJar = PersistentCookieJar(store)
            val client = OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build()
            return DriverApiClient(
                client = client,
                baseUrl = BuildConfig.BASE_URL,
                tenantSlug = BuildConfig.TENANT_SLUG,
            )
        }

        /**
         * Same wiring as create, except the base URL is supplied by the caller; the tenant slug
         * still comes from BuildConfig.
         */
        internal fun createForTesting(
            baseUrl: String,
            store: KeyValueStore,
        ): DriverApiClient {
            val cookieJar = PersistentCookieJar(store)
            val client = OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build()
            return DriverApiClient(
                client = client,
                baseUrl = baseUrl,
                tenantSlug = BuildConfig.TENANT_SLUG,
            )
        }
    }
}
