// Stand-in for the tenant's server (not the real one): answers the driver app from its own state,
// first read from stubs/tenant-state.json (or the file named by -Dtenant.state).
package live.agentjack.noqueueeats.driver.stubs

import java.io.File
import java.time.Instant
import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okhttp3.MultipartReader
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TenantServer(file: String = System.getProperty("tenant.state") ?: "stubs/tenant-state.json") : Dispatcher() {
    val state = JSONObject(File(file).readText())
    val outbox = mutableListOf<String>()
    private val sessions = mutableMapOf<String, JSONObject>()
    private var seq = 100

    /** The message is the code in words: INVALID_STATUS reads "Invalid status." */
    private class Fail(val status: Int, val code: String) :
        Exception(code.lowercase().replace('_', ' ').replaceFirstChar(Char::titlecase) + ".")

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val response = try {
            answer(request).let { it as? MockResponse ?: json(it) }
        } catch (e: Fail) {
            json(JSONObject().put("error", e.message).put("code", e.code), e.status)
        } catch (e: JSONException) {
            json(JSONObject().put("error", e.message).put("code", "INVALID_INPUT"), 400)
        }
        println("TenantServer: ${request.method} ${request.url.encodedPath} ${response.code}")
        return response
    }

    private fun answer(request: RecordedRequest): Any {
        val update = state.getJSONObject("appUpdate")
        val apk = "Stand-in APK ${update.getString("versionName")}"
        val apkPath = "/downloads/driver-app/driver-${update.getInt("versionCode")}.apk"
        val path = request.url.encodedPath
        if (path == apkPath) return MockResponse(200, headersOf("Content-Type", "application/octet-stream"), apk)
        if (path == "/downloads/driver-app/update.json") {
            return JSONObject(update.toString())
                .put("apkUrl", "https://downloads.example$apkPath")
                .put("sha256", apk.encodeUtf8().sha256().hex())
        }
        if (request.headers["x-agent-jack-tenant"] != "noqueueeats") fail(404, "UNKNOWN_TENANT")
        val input = request.body?.utf8()?.takeIf { it.startsWith("{") }?.let(::JSONObject) ?: JSONObject()
        val accounts = state.getJSONArray("accounts")
        fun find(email: String) = accounts.objects().find { it.getString("email").equals(email.trim(), true) }
        val route = "${request.method} ${path.removePrefix("/api/mobile/driver/")}"
        when (route) {
            "POST /api/auth/workspace-email" -> {
                val account = find(input.getString("contactEmail")) ?: fail(404, "NO_DRIVER_WITH_THIS_EMAIL")
                return JSONObject().put("email", workspaceEmail(account))
            }
            "POST /api/auth/sign-in/email" -> {
                val account = accounts.objects().find { workspaceEmail(it) == input.getString("email") }
                if (account == null || account.getString("password") != input.getString("password")) {
                    fail(400, "INVALID_EMAIL_OR_PASSWORD")
                }
                val token = UUID.randomUUID().toString()
                sessions[token] = account
                return json(actor(account)).newBuilder()
                    .addHeader("Set-Cookie", "session=$token; Path=/; Secure; HttpOnly")
                    .build()
            }
            "POST sign-up" -> {
                val fields = listOf("name", "email", "phone", "password")
                if (fields.any { input.optString(it).isBlank() }) fail(400, "ALL_FIELDS_ARE_REQUIRED")
                if (find(input.getString("email")) != null) fail(409, "EMAIL_ALREADY_TAKEN")
                val driver = JSONObject(input, arrayOf("phone")).put("id", "drv-${++seq}").put("status", "OFFLINE")
                    .put("legalVerificationStatus", "NOT_SUBMITTED").put("payoutAccount", JSONObject().put("ready", false))
                val account = JSONObject(input, arrayOf("name", "email", "password")).put("id", "usr-$seq").put("emailVerified", false)
                accounts.put(account.put("driver", driver))
                mail(account, "Verify your email")
                return actor(account)
            }
            "POST forgot-password" -> {
                find(input.getString("email"))?.let { mail(it, "Reset your password") }
                return JSONObject()
            }
        }
        val account = sessions[request.headers["Cookie"].orEmpty().substringAfter("session=").substringBefore(";")]
            ?: fail(401, "SIGN_IN_FIRST")
        val driver = account.getJSONObject("driver")
        val active = driver.list("activeAssignments")
        val recent = account.list("recentAssignments")
        val notifications = account.list("notifications")
        val target = Regex("POST assignments/(.+)/(transition|locations)").matchEntire(route)?.groupValues
        if (target != null) {
            val assignment = (active.objects() + recent.objects()).find { it.getString("id") == target[1] }
                ?: fail(404, "NO_SUCH_ASSIGNMENT")
            if (target[2] == "locations") {
                val locations = assignment.list("locations")
                val id = input.getString("clientLocationId")
                val stored = locations.objects().none { it.getString("clientLocationId") == id }
                if (stored) locations.put(input).also { assignment.put("lastLocationUpdatedAt", input.getString("recordedAt")) }
                return JSONObject().put("stored", stored)
            }
            val from = assignment.getString("status")
            val next = input.getString("nextStatus")
            if (next !in MOVES[from].orEmpty()) fail(409, "INVALID_TRANSITION")
            val pin = input.optString("deliveryConfirmationCode")
            if (next == "DELIVERED" && pin != assignment.getJSONObject("order").getString("deliveryPin")) fail(400, "WRONG_DELIVERY_PIN")
            if (next == "FAILED" && input.optString("issueNote").isBlank()) fail(400, "ISSUE_NOTE_REQUIRED")
            assignment.put("status", next).put("issueNote", input.opt("issueNote"))
            if (next == "DELIVERED") assignment.put("deliveredAt", now()).put("deliveryProofMethod", "PIN")
            if (next !in MOVES) {
                driver.put("activeAssignments", JSONArray(active.objects() - assignment))
                account.put("recentAssignments", JSONArray(listOf(assignment) + recent.objects()))
            }
            return JSONObject().put("assignment", assignment)
        }
        return when (route) {
            "GET work-queue" -> JSONObject(account, arrayOf("latestApplication", "recentAssignments"))
                .put("actor", actor(account))
                .put("driver", driver)
                .put("payoutBanks", state.getJSONArray("payoutBanks"))
            "GET notifications" -> JSONObject(account, arrayOf("notifications"))
            "PATCH notifications" -> {
                val ids = input.getJSONArray("notificationIds").let { List(it.length(), it::getString) }
                notifications.objects().filter { it.getString("id") in ids && it.isNull("readAt") }
                    .forEach { it.put("readAt", now()) }
                JSONObject(account, arrayOf("notifications"))
            }
            "POST verification-email/resend" -> {
                if (account.getBoolean("emailVerified")) fail(409, "EMAIL_ALREADY_VERIFIED")
                mail(account, "Verify your email")
                JSONObject()
            }
            "POST availability" -> {
                val status = input.getString("status")
                if (status != "AVAILABLE" && status != "OFFLINE") fail(400, "INVALID_STATUS")
                driver.put("status", status).put("isAvailable", status == "AVAILABLE")
                val waiting = state.getJSONArray("waitingOrders")
                if (status == "AVAILABLE" && active.length() == 0 && waiting.length() > 0) {
                    val order = waiting.remove(0) as JSONObject
                    active.put(JSONObject().put("id", "asg-${++seq}").put("status", "ASSIGNED").put("assignedAt", now()).put("order", order))
                    val body = "Order ${order.getString("orderNumber")} is assigned to you."
                    val notification = JSONObject().put("id", "ntf-$seq").put("title", "New delivery").put("body", body).put("createdAt", now())
                    account.put("notifications", JSONArray(listOf(notification) + notifications.objects()))
                }
                JSONObject(driver, arrayOf("status", "isAvailable"))
            }
            "POST payout-account" -> {
                val code = input.getString("bank").substringBefore(" | ")
                val bank = state.getJSONArray("payoutBanks").objects().find { it.getString("code") == code }
                    ?: fail(400, "UNKNOWN_BANK")
                val number = input.getString("accountNumber")
                if (!number.matches(Regex("\\d{4,}"))) fail(400, "ACCOUNT_NUMBER_MUST_BE_DIGITS")
                val payout = JSONObject(input, arrayOf("accountName")).put("ready", true).put("bankCode", code)
                    .put("bankName", bank.getString("name")).put("accountLast4", number.takeLast(4)).put("configuredAt", now())
                JSONObject().put("payoutAccount", payout.also { driver.put("payoutAccount", it) })
            }
            "POST application" -> JSONObject().put("application", submitApplication(request, account))
            else -> fail(404, "NO_SUCH_CALL")
        }
    }

    private fun submitApplication(request: RecordedRequest, account: JSONObject): JSONObject {
        val application = JSONObject().put("id", "app-${++seq}").put("status", "pending").put("updatedAt", now())
        val boundary = request.headers["Content-Type"]!!.substringAfter("boundary=")
        val reader = MultipartReader(Buffer().write(request.body!!), boundary)
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"]!!
            val name = disposition.substringAfter("name=\"").substringBefore('"')
            application.put(name, if ("filename=" in disposition) part.body.readByteString().size else part.body.readUtf8())
        }
        val missing = FIELDS.filter { application.optString(it).isBlank() } + DOCUMENTS.filter { application.optInt(it) == 0 }
        if (missing.isNotEmpty()) fail(400, "APPLICATION_INCOMPLETE")
        if (application.optString("legalConsent") != "true") fail(400, "LEGAL_CONSENT_REQUIRED")
        account.getJSONObject("driver").put("legalVerificationStatus", "PENDING")
        account.put("latestApplication", application)
        return application
    }

    private fun mail(account: JSONObject, subject: String) {
        outbox.add("${account.getString("email")}: $subject")
        println("TenantServer: mail to ${outbox.last()}")
    }

    private fun fail(status: Int, code: String): Nothing = throw Fail(status, code)

    private fun workspaceEmail(account: JSONObject) = "driver.${account.getString("id")}@noqueueeats.tenant.example"

    private fun actor(account: JSONObject) = JSONObject(account, arrayOf("id", "name", "email", "emailVerified"))

    private fun now() = Instant.now().toString()

    private fun json(body: Any, status: Int = 200) = MockResponse(status, headersOf("Content-Type", "application/json"), body.toString())

    private fun JSONArray.objects() = List(length(), ::getJSONObject)

    private fun JSONObject.list(key: String) = optJSONArray(key) ?: JSONArray().also { put(key, it) }

    private companion object {
        val MOVES = mapOf(
            "ASSIGNED" to listOf("ACCEPTED", "REJECTED"),
            "ACCEPTED" to listOf("PICKED_UP", "FAILED"),
            "PICKED_UP" to listOf("DELIVERED", "FAILED"),
        )
        val FIELDS = listOf(
            "licenseCode", "licenseExpiry", "vehicleMake", "vehicleModel", "vehicleColor", "vehicleRegistration",
            "vehicleLicenseDiskExpiry", "vehicleType", "vehiclePlate",
        )
        val DOCUMENTS = listOf("licenseDocument", "vehicleLicenseDiskDocument", "identitySelfie")
    }
}
