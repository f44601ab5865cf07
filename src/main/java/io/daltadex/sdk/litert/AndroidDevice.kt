package io.daltadex.sdk.litert

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import io.daltadex.sdk.core.DeviceInfo

private const val BYTES_PER_MB = 1024L * 1024L

/** Сведения об устройстве Android: объём RAM в МБ (null, если недоступен) и отпечаток сборки. */
fun androidDeviceInfo(context: Context): DeviceInfo {
    val memoryInfo = ActivityManager.MemoryInfo()
    // Any failure getting the service or the memory info yields a null RAM value instead of an
    // exception.
    val ramMb = runCatching {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        // Integer division truncates: 1610612736 bytes gives 1536 MB.
        memoryInfo.totalMem / BYTES_PER_MB
    }.getOrNull()
    return DeviceInfo(totalRamMb = ramMb, osBuild = Build.FINGERPRINT ?: "")
}
