/*
 * Enumerates the five driver tabs: deliveries, history, payouts, notifications and account.
 */
package live.agentjack.noqueueeats.driver.ui

internal enum class DriverTab { DELIVERIES, HISTORY, PAYOUTS, NOTIFICATIONS, ACCOUNT }
