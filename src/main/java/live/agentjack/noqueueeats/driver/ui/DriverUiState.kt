package live.agentjack.noqueueeats.driver.ui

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
    // 4 is the version code of this build
    val updateAvailable: Boolean = (updateInfo?.versionCode ?: 0) > 4
    /**
     * A minimum supported code of 5 forces the update, 4 does not; missing update info counts as
     * 0, so false.
     */
    val updateRequired: Boolean = (updateInfo?.minimumSupportedVersionCode ?: 0) > 4
}
