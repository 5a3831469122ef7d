package live.agentjack.noqueueeats.driver.data

/**
 * Generated equals and hashCode compare bytes by reference, not by content.
 */
data class EvidenceUpload(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
