/*
 * Holds a driver's payout bank details; all fields but ready may be null.
 */
package live.agentjack.noqueueeats.driver.data

data class DriverPayoutAccount(
    val ready: Boolean,
    val bankCode: String?,
    val bankName: String?,
    val accountName: String?,
    val accountLast4: String?,
    val configuredAt: String?
)
