package live.agentjack.noqueueeats.driver.data

data class DriverPayoutBank(
    val code: String,
    val name: String,
)
