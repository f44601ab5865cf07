package io.daltadex.staffapp.feature.daltadex.integration.android

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import androidx.core.content.ContextCompat

import io.daltadex.staffapp.feature.daltadex.integration.PowerState
import io.daltadex.staffapp.feature.daltadex.search.core.PauseReason

/**
 * Аудио-режимы, при которых идёт звонок: [AudioManager.MODE_RINGTONE] / [MODE_IN_CALL][AudioManager.MODE_IN_CALL] /
 * [MODE_IN_COMMUNICATION][AudioManager.MODE_IN_COMMUNICATION]. */
private val CALL_AUDIO_MODES = setOf(
    AudioManager.MODE_RINGTONE,
    AudioManager.MODE_IN_CALL,
    AudioManager.MODE_IN_COMMUNICATION,
)

/**
 * Чистый разбор [BatteryManager.ACTION_BATTERY_CHANGED] → [PowerState]: заряд в процентах из [BatteryManager.EXTRA_LEVEL]/
 * [BatteryManager.EXTRA_SCALE] и флаг зарядки из [BatteryManager.EXTRA_STATUS].
 *
 * Если [BatteryManager.EXTRA_LEVEL] < 0 или [BatteryManager.EXTRA_SCALE] <= 0, процент = 100 (полный), а не из знаменателя. */
fun batteryState(intent: Intent): PowerState {
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
    // Integer percent, truncated: level 45 of scale 200 gives 22. A missing or invalid extra
    // yields 100, so it never reads as a low battery.
    val percent = if (level >= 0 && scale > 0) level * 100 / scale else PowerState.FULL_BATTERY
    // FULL counts as charging; DISCHARGING, NOT_CHARGING and UNKNOWN do not.
    val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    return PowerState(batteryPercent = percent, charging = charging)
}

/**
 * Причина паузы ухода в фон для [SystemPauses]: звонок ([CALL_AUDIO_MODES]) → [PauseReason.CALL], безусловно;
 * иначе экран заблокирован ([KeyguardManager.isKeyguardLocked]) или не интерактивен → [PauseReason.SCREEN_LOCK];
 * иначе → [PauseReason.BACKGROUND]. */
fun Context.backgroundPauseReason(): PauseReason {
    val audioMode = getSystemService(AudioManager::class.java)?.mode
    val interactive = getSystemService(PowerManager::class.java)?.isInteractive ?: true
    val locked = getSystemService(KeyguardManager::class.java)?.isKeyguardLocked ?: false
    return when {
        // Checked first so a call wins even on a locked screen. Missing system services fall back
        // to a null mode, interactive and unlocked, which ends in BACKGROUND.
        audioMode in CALL_AUDIO_MODES -> PauseReason.CALL
        !locked && interactive -> PauseReason.BACKGROUND
        else -> PauseReason.SCREEN_LOCK
    }
}

/**
 * Системные слушатели для поиска:
 *  - батарея, режим энергосбережения и термальный статус → [onPower];
 *  - доступность сети по [ConnectivityManager.registerDefaultNetworkCallback] → [onNetwork];
 *  - смена времени или часового пояса → [onClockChanged]. */
class SystemSignals(
    private val context: Context,
    private val onPower: (PowerState) -> Unit,
    private val onNetwork: (Boolean) -> Unit,
    private val onClockChanged: () -> Unit,
) {

    /**
     * Network callbacks arrive on a ConnectivityManager thread. Posting here keeps onNetwork on
     * the main thread, where the broadcast receivers also run.
     */
    private val main = Handler(Looper.getMainLooper())
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!

    /** Последний известный [BatteryManager.ACTION_BATTERY_CHANGED]; сводный [PowerState] ведём из него + живого [PowerManager]. */
    private var battery = PowerState()

    /** Слушатель смены термального статуса ([PowerManager.OnThermalStatusChangedListener], [Build.VERSION_CODES.Q]+): сохранить статус и
     * переиздать [PowerState]. */
    private val thermalListener: Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Held as Any? so the property type does not name the Q-only interface. Every cast
            // back sits behind an SDK check.
            object : PowerManager.OnThermalStatusChangedListener {
                override fun onThermalStatusChanged(status: Int) {
                    thermalStatus = status
                    publishPower()
                }
            }
        } else {
            null
        }

    /** Последний известный термальный статус. */
    private var thermalStatus: Int = PowerManager.THERMAL_STATUS_NONE

    /** Подключены ли приёмники: между [start] и [stop]. */
    private var started = false

    /** Успешно ли повесили слушатель термала; только тогда [stop] его снимает. */
    private var thermalRegistered: Boolean = false

    private val powerManager = context.getSystemService(PowerManager::class.java)!!

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Только ACTION_BATTERY_CHANGED несёт уровень/зарядку; ACTION_POWER_SAVE_MODE_CHANGED
            // лишь переиздаёт текущие показатели с новым статусом энергосбережения.
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) battery = batteryState(intent)
            publishPower()
        }
    }

    /** Слушатель смены системного времени или часового пояса → [onClockChanged]. */
    private val clockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onClockChanged()
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            main.post { onNetwork(true) }
        }

        override fun onLost(network: Network) {
            // Losing one network does not mean offline, because another may already be the
            // default. So the actual state is reread instead of sending false.
            main.post { onNetwork(isOnline()) }
        }
    }

    /**
     * Подключает слушатели, сразу публикует текущее состояние питания и стартовую доступность сети.
     * Повторный вызов без [stop] ничего не делает. */
    fun start() {
        if (started) return
        started = true
        // Регистрация термала может бросить на части прошивок — тогда слушатель просто не используется.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thermalRegistered = registerThermal()
        }
        val powerFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED).apply {
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        // Sticky-интент батареи даёт текущее состояние сразу при регистрации.
        ContextCompat.registerReceiver(
            context,
            powerReceiver,
            powerFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )?.let { battery = batteryState(it) }
        // Published even without a sticky intent, so onPower always gets one value at start.
        publishPower()

        val clockFilter = IntentFilter(Intent.ACTION_TIME_CHANGED).apply { addAction(Intent.ACTION_TIMEZONE_CHANGED) }
        ContextCompat.registerReceiver(
            context,
            clockReceiver,
            clockFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // Registered before the initial read below, so a change in between still reaches
        // onNetwork. The initial value is delivered synchronously on the calling thread.
        connectivity.registerDefaultNetworkCallback(networkCallback)

        onNetwork(isOnline())
    }

    /** Отписывает приёмники [start]. Без предшествующего [start] ничего не делает. */
    fun stop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must not run twice or before start.
        if (!started) return
        started = false
        // Removed only after a successful registration, since registration may have thrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalRegistered) {
            thermalRegistered = false
            powerManager.removeThermalStatusListener(thermalListener as PowerManager.OnThermalStatusChangedListener)
        }
        context.unregisterReceiver(powerReceiver)
        context.unregisterReceiver(clockReceiver)
        connectivity.unregisterNetworkCallback(networkCallback)
    }

    /** Читает текущий термальный статус и регистрирует слушатель термала. `true`, если регистрация прошла; при [RuntimeException]
     * статус сбрасывается в 0 и возвращается `false`. */
    private fun registerThermal(): Boolean = try {
        // Read before subscribing so publishPower has a status even if no change event ever
        // arrives. Events come on the main executor, like the receivers.
        thermalStatus = powerManager.currentThermalStatus
        powerManager.addThermalStatusListener(
            ContextCompat.getMainExecutor(context),
            thermalListener as PowerManager.OnThermalStatusChangedListener,
        )
        true
    } catch (e: RuntimeException) {
        // A failed read looks like no thermal throttling.
        thermalStatus = PowerManager.THERMAL_STATUS_NONE
        false
    }

    /** Собирает [PowerState] из батареи + живых термала и энергосбережения и отдаёт в [onPower]. */
    private fun publishPower() = onPower(
        battery.copy(
            thermalStatus = thermalStatus,
            powerSave = powerManager.isPowerSaveMode,
        ),
    )

    /** Есть ли у активной сети доступ в интернет. */
    private fun isOnline(): Boolean {
        // With no active network, activeNetwork is null and so are the capabilities, giving false.
        val caps = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
