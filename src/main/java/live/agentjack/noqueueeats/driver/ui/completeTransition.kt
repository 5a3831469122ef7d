/*
 * Moves an assignment to its next status on the server, stops tracking it in state and storage
 * when that status is terminal, then refreshes silently.
 */
package live.agentjack.noqueueeats.driver.ui

import kotlinx.coroutines.flow.update

internal suspend fun DriverViewModel.completeTransition(assignmentId: String, nextStatus: String, issueNote: String?, deliveryPin: String?) {
        api.transitionAssignment(assignmentId, nextStatus, issueNote, deliveryPin)
        // On a terminal status, tracking clears and stops only when this assignment is the tracked one.
        val terminal = nextStatus in DriverViewModel.TERMINAL_STATUSES
        _state.update { state ->
            val stopsTracking = terminal && state.activeAssignmentId == assignmentId
            state.copy(
                activeAssignmentId = if (stopsTracking) null else state.activeAssignmentId,
                stopTrackingSignal = if (stopsTracking) state.stopTrackingSignal + 1 else state.stopTrackingSignal,
                message = "Delivery updated.",
            )
        }
        // The stored id is checked on its own, apart from state, so a stored id that names another
        // assignment is kept.
        if (terminal && store.getString(DriverViewModel.KEY_ACTIVE_ASSIGNMENT) == assignmentId) {
            store.putString(DriverViewModel.KEY_ACTIVE_ASSIGNMENT, null)
        }
        refreshNow(silent = true)
    }
