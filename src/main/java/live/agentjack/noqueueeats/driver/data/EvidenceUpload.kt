package live.agentjack.noqueueeats.driver.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Generated equals and hashCode compare bytes by reference, not by content.
 */
data class EvidenceUpload(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)

/**
 * Adds the upload as a file part named [name], with its file name and type.
 */
internal fun MultipartBody.Builder.addEvidence(name: String, upload: EvidenceUpload): MultipartBody.Builder =
    addFormDataPart(name, upload.fileName, upload.bytes.toRequestBody(upload.mimeType.toMediaType()))
