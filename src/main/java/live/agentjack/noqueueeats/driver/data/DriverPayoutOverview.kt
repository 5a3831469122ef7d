/*
 * Bundles a driver's payout state: balances, minimum, fee and schedule as strings, progress as an
 * Int, and recent DriverPayoutSummary entries.
 */
package live.agentjack.noqueueeats.driver.data

data class DriverPayoutOverview(
    val transfersEnabled: Boolean,
    val currency: String,
    val availableGross: String,
    val reservedGross: String,
    val accruedGross: String,
    val minimumGross: String,
    val transferFee: String,
    val remainingToMinimum: String,
    val progressPercent: Int,
    val payoutDay: String,
    val recentPayouts: List<DriverPayoutSummary>
)
