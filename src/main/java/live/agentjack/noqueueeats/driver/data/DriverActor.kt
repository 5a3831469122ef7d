package live.agentjack.noqueueeats.driver.data

data class DriverActor(
    val id: String,
    val name: String,
    val email: String,
    val emailVerified: Boolean,
)
