/*
 * Bundles a driver application's license and vehicle details, all plain strings, with three
 * evidence uploads into one immutable value.
 */
package live.agentjack.noqueueeats.driver.data

/**
 * Nothing here parses or checks the expiry strings or any other field.
 */
data class DriverApplicationUpload(
    val licenseCode: String,
    val licenseExpiry: String,
    val vehicleMake: String,
    val vehicleModel: String,
    val vehicleColor: String,
    val vehicleRegistration: String,
    val vehicleLicenseDiskExpiry: String,
    val vehicleType: String,
    val vehiclePlate: String,
    val licenseDocument: EvidenceUpload,
    val vehicleLicenseDiskDocument: EvidenceUpload,
    val identitySelfie: EvidenceUpload,
)
