package online.belrilor.clever.api

/** Release update description. */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
)
