package live.agentjack.noqueueeats.driver.data

/**
 * Status is the lower-case review status (pending, approved, rejected, suspended).
 */
data class DriverApplicationSummary(
    val id: String,
    val status: String,
    val reviewNotes: String?,
    val reviewedAt: String?,
    val updatedAt: String?,
)
