/*
 * Immutable record of one assignment's summary, with nullable vendor, timestamps and delivery
 * proof method.
 */
package live.agentjack.noqueueeats.driver.data

data class RecentDriverAssignment(
    val id: String,
    val status: String,
    val orderNumber: String,
    val customerName: String,
    val vendorName: String?,
    val assignedAt: String?,
    val deliveredAt: String?,
    val deliveryProofMethod: String?,
)
