/*
 * Immutable value holding one delivery job as a driver sees it: order and customer details, pickup
 * and drop-off places, and route estimates.
 */
package live.agentjack.noqueueeats.driver.data

/**
 * Status, timestamps and the distance estimate stay as unparsed strings, and every coordinate may
 * be null.
 */
data class DriverAssignment(
    val id: String,
    val status: String,
    val orderNumber: String,
    val customerName: String,
    val customerPhone: String?,
    val vendorName: String?,
    val branchName: String?,
    val pickupAddress: String?,
    val pickupLatitude: Double?,
    val pickupLongitude: Double?,
    val deliveryAddress: String?,
    val deliveryLatitude: Double?,
    val deliveryLongitude: Double?,
    val deliveryInstructions: String?,
    val estimatedDistanceKm: String?,
    val estimatedDurationMinutes: Int?,
    val lastLocationUpdatedAt: String?,
)
