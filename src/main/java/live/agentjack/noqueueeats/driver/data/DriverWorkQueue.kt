/*
 * Bundles actor, driver profile, payout banks, recent assignments and an optional latest
 * application.
 */
package live.agentjack.noqueueeats.driver.data

data class DriverWorkQueue(
    val actor: DriverActor,
    val driver: DriverProfile,
    val payoutBanks: List<DriverPayoutBank>,
    val latestApplication: DriverApplicationSummary?,
    val recentAssignments: List<RecentDriverAssignment>,
)
