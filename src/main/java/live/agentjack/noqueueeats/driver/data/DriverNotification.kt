/*
 * Immutable value for one driver message; readAt may be null, createdAt may not.
 */
package live.agentjack.noqueueeats.driver.data

data class DriverNotification(
    val id: String,
    val title: String,
    val body: String,
    val readAt: String?,
    val createdAt: String,
)
