/*
 * Immutable value carrying one driver position fix tied to an assignment.
 */
package live.agentjack.noqueueeats.driver.data

/**
 * Only accuracy, heading and speed may be absent.
 */
data class DriverLocationPayload(
    val clientLocationId: String,
    val assignmentId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double?,
    val heading: Double?,
    val speedKph: Double?,
    val recordedAtIso: String,
)
