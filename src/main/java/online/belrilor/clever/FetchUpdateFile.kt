package online.belrilor.clever

import java.io.File

import online.belrilor.clever.api.AppUpdate

/**
 * Downloads the APK of an [AppUpdate].
 */
internal suspend fun fetchUpdateFile(
    model: CleverViewModel,
    update: AppUpdate,
): File? = model.fetchApk(update.apkUrl)
