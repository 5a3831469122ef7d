package live.agentjack.noqueueeats.driver.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val minimumSupportedVersionCode: Int,
    val packageName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String?,
)
