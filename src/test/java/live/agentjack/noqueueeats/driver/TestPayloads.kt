/*
 * Builds JSON response bodies for tests: json wraps a body, status and extra header pairs in a
 * MockResponse, while workQueueJson and assignmentJson produce a work queue with one active
 * assignment per id.
 */
package live.agentjack.noqueueeats.driver

import mockwebserver3.MockResponse
import okhttp3.Headers

/** Server answers shaped as DriverApiClient reads them. */
fun json(body: String, code: Int = 200, vararg headers: String) =
    MockResponse(code, Headers.headersOf("Content-Type", "application/json", *headers), body)

/**
 * payoutOverview is spliced in right after the payoutAccount object, so a non-empty value must
 * begin with a comma; the default leaves the key absent. verified fills emailVerified.
 */
fun workQueueJson(vararg assignmentIds: String, payoutOverview: String = "", verified: Boolean = true) = """
    {"actor": {"id": "actor-1", "name": "Thandi", "email": "thandi@example.com", "emailVerified": $verified},
     "driver": {"id": "driver-1", "status": "APPROVED", "isAvailable": true, "legalVerificationStatus": "VERIFIED",
       "vehicleType": "CAR", "payoutAccount": {"ready": false, "bankCode": null} $payoutOverview,
       "activeAssignments": [${assignmentIds.joinToString { assignmentJson(it) }}]},
     "payoutBanks": [{"code": "001", "name": "First Bank"}],
     "latestApplication": {"id": "app-1", "status": "approved", "reviewNotes": null},
     "recentAssignments": [{"id": "old-1", "status": "DELIVERED", "order": {"orderNumber": "NQ-0999", "customerName": "Lee"}}]}
""".trimIndent()

/**
 * An id of "a-1" yields orderNumber "NQ-a-1"; no delivery coordinates are given, so they read as
 * absent.
 */
fun assignmentJson(id: String) = """
    {"id": "$id", "status": "ASSIGNED", "order": {"orderNumber": "NQ-$id", "customerName": "Sam", "vendorName": "Burger Hut",
      "pickupLatitude": -26.1, "pickupLongitude": 28.0, "deliveryAddress": "12 Main Road", "estimatedDurationMinutes": 14}}
"""
