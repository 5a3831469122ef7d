/*
 * One payout record: amounts, status, period, schedule and creation time are non-null strings;
 * error details and submitted, succeeded, failed and reversed times may be null.
 */
package live.agentjack.noqueueeats.driver.data

data class DriverPayoutSummary(
    val id: String,
    val grossAmount: String,
    val feeAmount: String,
    val netAmount: String,
    val currency: String,
    val status: String,
    val errorCode: String?,
    val errorMessage: String?,
    val periodStart: String,
    val periodEnd: String,
    val scheduledFor: String,
    val submittedAt: String?,
    val succeededAt: String?,
    val failedAt: String?,
    val reversedAt: String?,
    val createdAt: String
)
