package live.agentjack.noqueueeats.driver.ui

import live.agentjack.noqueueeats.driver.BuildConfig
import live.agentjack.noqueueeats.driver.data.AppUpdateInfo
import live.agentjack.noqueueeats.driver.data.DriverAssignment
import live.agentjack.noqueueeats.driver.data.DriverNotification
import live.agentjack.noqueueeats.driver.data.DriverSession
import live.agentjack.noqueueeats.driver.data.DriverWorkQueue

data class DriverUiState(
    val session: DriverSession? = null,
    val queue: DriverWorkQueue? = null,
    val notifications: List<DriverNotification> = emptyList(),
    val activeAssignmentId: String? = null,
    val stopTrackingSignal: Int = 0,
    val updateInfo: AppUpdateInfo? = null,
    val checkingForUpdates: Boolean = false,
    val updateError: String? = null,
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null
) {
    /**
     * Computed once per instance; copy() recomputes them, but equals and toString ignore them.
     */
    val signedIn: Boolean = session != null
    /**
     * Empty when the queue or its driver is null.
     */
    val assignments: List<DriverAssignment> = queue?.driver?.activeAssignments ?: emptyList()
    val unreadNotificationCount: Int = notifications.count { it.readAt == null }
    val updateAvailable: Boolean = (updateInfo?.versionCode ?: 0) > BuildConfig.VERSION_CODE
    /**
     * A minimum supported code above this build's forces the update; missing update info counts as
     * 0, so false.
     */
    val updateRequired: Boolean = (updateInfo?.minimumSupportedVersionCode ?: 0) > BuildConfig.VERSION_CODE
}
