/*
 * Holds the driver app's screen state in a StateFlow and runs account, payout, availability and
 * delivery actions against the API client. While a session exists it also polls the work queue and
 * posts a local notification for each active assignment it has not seen before. Most actions go
 * through runLoading, which sets the loading flag, and handleFailure, which turns a 401 into a
 * forced sign-out that also ends polling. The preference store persists the contact email, active
 * assignment and seen assignment ids, so a restarted process resumes with the same session,
 * tracking target and notification baseline.
 */
package live.agentjack.noqueueeats.driver.ui

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import live.agentjack.noqueueeats.driver.BuildConfig
import live.agentjack.noqueueeats.driver.MainActivity
import live.agentjack.noqueueeats.driver.R
import live.agentjack.noqueueeats.driver.data.DriverApiClient
import live.agentjack.noqueueeats.driver.data.DriverApiException
import live.agentjack.noqueueeats.driver.data.DriverApplicationUpload
import live.agentjack.noqueueeats.driver.data.DriverAssignment
import live.agentjack.noqueueeats.driver.data.DriverPayoutBank
import live.agentjack.noqueueeats.driver.data.DriverSession
import live.agentjack.noqueueeats.driver.data.DriverWorkQueue
import live.agentjack.noqueueeats.driver.data.PersistentCookieJar
import live.agentjack.noqueueeats.driver.data.SharedPreferenceStore

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    internal val store = SharedPreferenceStore(application)
    internal val api = DriverApiClient.create(store)
    /**
     * Kotlin runs property initializers in declaration order, so store must stay above this line
     * because loadInitialState reads it.
     */
    internal val _state = MutableStateFlow(loadInitialState())
    val state: StateFlow<DriverUiState> = _state
    private var pollingJob: Job? = null
    /**
     * Assignment ids that have already been seen, persisted so a process restart doesn't re-notify
     * them. Until a baseline is taken (see notifyNewAssignments), an empty saved set counts as none.
     */
    private var observedAssignmentIds: Set<String> = store.getStringSet(KEY_OBSERVED_ASSIGNMENTS)
    /**
     * A non-empty saved set means a baseline already exists, so the first poll after a restart can
     * notify immediately instead of re-baselining.
     */
    private var baselineTaken = observedAssignmentIds.isNotEmpty()

    init {
        // The channel is created before any refresh can post an assignment notification into it.
        ensureAssignmentChannel()
        // The update check runs whether or not anyone is signed in; silent keeps a failed check
        // from setting updateError.
        checkForUpdates(silent = true)
        if (_state.value.signedIn) {
            // startPolling waits a full interval before its first refresh, so this call supplies
            // the initial load.
            refresh(silent = true)
            startPolling()
        }
    }

    fun signIn(contactEmail: String, password: String) {
        viewModelScope.launch {
            // The fallback text is shown only when the thrown exception carries no message of its
            // own; the same holds for every action routed through runLoading.
            runLoading("Sign in failed.") { completeSignIn(contactEmail, password) }
        }
    }

    fun signUp(name: String, email: String, phone: String, password: String) {
        viewModelScope.launch {
            runLoading("Account creation failed.") { completeSignUp(name, email, phone, password) }
        }
    }

    fun requestPasswordReset(email: String) {
        viewModelScope.launch {
            runLoading("Password reset request failed.") { requestResetLink(email) }
        }
    }

    fun resendVerificationEmail() {
        viewModelScope.launch {
            runLoading("Verification email could not be sent.") { resendVerification() }
        }
    }

    fun submitApplication(application: DriverApplicationUpload) {
        viewModelScope.launch {
            runLoading("Application submission failed.") { completeApplication(application) }
        }
    }

    fun configurePayoutAccount(
        bank: DriverPayoutBank,
        accountName: String,
        accountNumber: String,
    ) {
        viewModelScope.launch {
            runLoading("Payout setup failed.") { saveBankPayoutAccount(bank, accountName, accountNumber) }
        }
    }

    fun refresh(silent: Boolean = false) {
        viewModelScope.launch {
            refreshNow(silent)
        }
    }

    fun refreshNotifications() {
        viewModelScope.launch {
            try {
                val notifications = api.notifications()
                _state.update { it.copy(notifications = notifications) }
            } catch (error: Exception) {
                // Silent here means a failed notification fetch leaves whatever error is already
                // displayed unchanged.
                handleFailure(error, "Could not load notifications.", silent = true)
            }
        }
    }

    fun markNotificationsRead(ids: List<String>) {
        // An empty id list returns before any network call or coroutine is started.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            try {
                api.markNotificationsRead(ids)
                // Local read flags change only after the server call succeeds, so a failure leaves
                // the list as it was.
                _state.update { current ->
                    current.copy(
                        notifications = current.notifications.map { notification ->
                            // Keep the server timestamp when present; otherwise just flag it as read locally.
                            if (notification.id in ids) notification.copy(readAt = notification.readAt ?: "read") else notification
                        },
                    )
                }
            } catch (error: Exception) {
                handleFailure(error, "Could not mark notifications as read.", silent = false)
            }
        }
    }

    fun checkForUpdates(silent: Boolean = false) {
        viewModelScope.launch {
            _state.update { it.copy(checkingForUpdates = true, updateError = null) }
            try {
                val update = api.appUpdateInfo()
                // A manifest for another package throws IllegalStateException with this message,
                // which the catch below shows as updateError.
                check(update.packageName == BuildConfig.APPLICATION_ID) { "The update manifest is for a different app." }
                _state.update {
                    it.copy(
                        updateInfo = update,
                        checkingForUpdates = false,
                        message = if (!silent && update.versionCode <= BuildConfig.VERSION_CODE) "Driver app is up to date." else it.message,
                    )
                }
            } catch (error: Exception) {
                _state.update {
                    it.copy(
                        checkingForUpdates = false,
                        updateError = if (silent) null else error.message ?: "Update check failed.",
                    )
                }
            }
        }
    }

    fun markUpdateDownloadStarted() {
        _state.update {
            it.copy(
                updateError = null,
                message = "Downloading update. Approve the install prompt when it appears.",
                error = null,
            )
        }
    }

    fun reportError(message: String) {
        // Loading is cleared as well, so a spinner started by runLoading cannot stay on after a
        // reported error.
        _state.update { it.copy(loading = false, error = message) }
    }

    fun setAvailability(available: Boolean) {
        viewModelScope.launch {
            runLoading("Availability update failed.") { applyAvailability(available) }
        }
    }

    fun transition(
        assignmentId: String,
        nextStatus: String,
        issueNote: String? = null,
        deliveryPin: String? = null,
    ) {
        viewModelScope.launch {
            runLoading("Delivery update failed.") { completeTransition(assignmentId, nextStatus, issueNote, deliveryPin) }
        }
    }

    fun markTrackingStarted(assignmentId: String) {
        // Persisting the id lets loadInitialState restore the tracking target after a process
        // restart.
        store.putString(KEY_ACTIVE_ASSIGNMENT, assignmentId)
        _state.update {
            it.copy(activeAssignmentId = assignmentId, message = "Tracking is on.")
        }
    }

    fun markTrackingStopped() {
        store.putString(KEY_ACTIVE_ASSIGNMENT, null)
        _state.update {
            it.copy(
                activeAssignmentId = null,
                stopTrackingSignal = it.stopTrackingSignal + 1,
                message = "Tracking stopped.",
            )
        }
    }

    fun signOut() {
        // Polling stops first so no refresh can write queue data into the signed-out state.
        pollingJob?.cancel()
        PersistentCookieJar(store).clear()
        store.clear()
        observedAssignmentIds = emptySet()
        // With the baseline reset, the next sign-in records the existing assignments silently
        // instead of notifying for all of them.
        baselineTaken = false
        // Only the update info survives sign-out; the stop-tracking counter is carried forward and
        // bumped so observers still see a change.
        _state.value = DriverUiState(
            stopTrackingSignal = _state.value.stopTrackingSignal + 1,
            updateInfo = _state.value.updateInfo,
            message = "Signed out.",
        )
    }

    internal suspend fun refreshNow(silent: Boolean) {
        if (!_state.value.signedIn) return
        // Silent refreshes, as used by polling, never toggle the loading flag and never replace a
        // shown error.
        if (!silent) _state.update { it.copy(loading = true, error = null) }
        try {
            val queue = api.workQueue()
            // New-assignment detection runs before the state update, using the queue just fetched.
            notifyNewAssignments(queue)
            // A failed notification fetch falls back to the current list, so the queue still
            // updates when only that call fails.
            val notifications = runCatching { api.notifications() }.getOrDefault(_state.value.notifications)
            _state.update { it.copy(queue = queue, notifications = notifications, loading = false) }
        } catch (error: Exception) {
            handleFailure(error, "Could not load driver account.", silent)
        }
    }

    internal fun startPolling() {
        // Cancelling the previous job keeps at most one polling loop running per view model.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // The loop ends once the session is gone, for example after handleFailure handles a
            // 401, even if the job is not cancelled.
            while (isActive && _state.value.signedIn) {
                // The delay runs after each refresh finishes, so the 10 second gap is measured
                // from the end of one poll to the start of the next.
                delay(POLL_INTERVAL_MS)
                refreshNow(silent = true)
            }
        }
    }

    private fun notifyNewAssignments(queue: DriverWorkQueue) {
        val current = queue.driver.activeAssignments.map { it.id }.toSet()
        // The first load only records a baseline so existing assignments don't trigger notifications.
        if (!baselineTaken) {
            baselineTaken = true
            observedAssignmentIds = current
            store.putStringSet(KEY_OBSERVED_ASSIGNMENTS, observedAssignmentIds)
            return
        }
        // Example: seen {a, b} and a queue of {b, c} notifies only c and saves {a, b, c}; ids are
        // never removed until sign-out.
        queue.driver.activeAssignments
            .filter { it.id !in observedAssignmentIds }
            .forEach(::showAssignmentNotification)
        observedAssignmentIds = observedAssignmentIds + current
        store.putStringSet(KEY_OBSERVED_ASSIGNMENTS, observedAssignmentIds)
    }

    private fun showAssignmentNotification(assignment: DriverAssignment) {
        val app = getApplication<Application>()
        val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Without the permission on API 33 and above, nothing is posted, yet the id is still
        // recorded as seen and will not be retried.
        if (!permissionGranted) return
        val intent = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            app,
            assignment.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(app, ASSIGNMENT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_driver_icon)
            .setContentTitle("New delivery assignment")
            .setContentText("${assignment.orderNumber} from ${assignment.vendorName ?: "vendor"}")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        app.getSystemService(NotificationManager::class.java).notify(assignment.id.hashCode(), notification)
    }

    private fun ensureAssignmentChannel() {
        val app = getApplication<Application>()
        // Creating a channel whose id already exists does not add a second channel, so this runs
        // on every view model creation.
        app.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                ASSIGNMENT_CHANNEL_ID,
                "Delivery assignments",
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    private suspend fun runLoading(fallback: String, block: suspend () -> Unit) {
        // Both message and error are cleared up front so a stale result from an earlier action is
        // not shown beside the new one.
        _state.update { it.copy(loading = true, message = null, error = null) }
        try {
            block()
            _state.update { it.copy(loading = false) }
        } catch (error: Exception) {
            handleFailure(error, fallback, silent = false)
        }
    }

    private fun handleFailure(error: Exception, fallback: String, silent: Boolean) {
        // On 401 the session, queue, notifications and tracking state are dropped, but the seen-id
        // set and baseline are kept, so re-signing in does not re-notify old assignments.
        if (error is DriverApiException && error.statusCode == 401) {
            pollingJob?.cancel()
            PersistentCookieJar(store).clear()
            // Clearing the saved email means loadInitialState will not restore a session on the
            // next launch.
            store.putString(KEY_CONTACT_EMAIL, null)
            store.putString(KEY_ACTIVE_ASSIGNMENT, null)
            _state.update {
                it.copy(
                    session = null,
                    queue = null,
                    notifications = emptyList(),
                    activeAssignmentId = null,
                    loading = false,
                    error = "Your session expired. Sign in again.",
                    stopTrackingSignal = it.stopTrackingSignal + 1,
                )
            }
            return
        }
        _state.update {
            it.copy(
                loading = false,
                error = if (silent) it.error else error.message ?: fallback,
            )
        }
    }

    private fun loadInitialState(): DriverUiState {
        // A blank saved email is treated the same as none, so no session is rebuilt from it.
        val contactEmail = store.getString(KEY_CONTACT_EMAIL)?.takeIf { it.isNotBlank() }
        return DriverUiState(
            session = contactEmail?.let { DriverSession(it) },
            activeAssignmentId = store.getString(KEY_ACTIVE_ASSIGNMENT),
        )
    }

    internal companion object {
        const val KEY_CONTACT_EMAIL = "contact_email"
        const val KEY_ACTIVE_ASSIGNMENT = "active_assignment_id"
        const val KEY_OBSERVED_ASSIGNMENTS = "observed_assignment_ids"
        const val ASSIGNMENT_CHANNEL_ID = "driver_assignments"
        const val POLL_INTERVAL_MS = 10_000L
        val TERMINAL_STATUSES = setOf(
            "DELIVERED",
            "FAILED",
            "REJECTED",
            "CANCELLED",
        )
    }
}
