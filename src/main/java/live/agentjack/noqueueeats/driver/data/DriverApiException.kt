package live.agentjack.noqueueeats.driver.data

import java.io.IOException

/**
 * A non-success answer from the server: its HTTP status, its error code when given, and its error text.
 */
class DriverApiException(
    val statusCode: Int,
    val code: String?,
    message: String,
) : IOException(message)
