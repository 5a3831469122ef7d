/*
 * Holds a session's contact email, the only field it carries.
 */
package live.agentjack.noqueueeats.driver.data

data class DriverSession(
    val contactEmail: String,
)
