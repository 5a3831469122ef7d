/*
 * Holds one driver's account state: status, availability, legal verification status, optional
 * phone and vehicle details, payout account and overview, and active assignments.
 */
package live.agentjack.noqueueeats.driver.data

data class DriverProfile(
    val id: String,
    val phone: String?,
    val status: String,
    val isAvailable: Boolean,
    val legalVerificationStatus: String,
    val vehicleType: String?,
    val vehiclePlate: String?,
    val vehicleMake: String?,
    val vehicleModel: String?,
    val vehicleColor: String?,
    val vehicleRegistration: String?,
    val payoutAccount: DriverPayoutAccount,
    val payoutOverview: DriverPayoutOverview,
    val activeAssignments: List<DriverAssignment>,
)
