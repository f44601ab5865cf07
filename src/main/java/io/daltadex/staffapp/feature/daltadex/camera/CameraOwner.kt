package io.daltadex.staffapp.feature.daltadex.camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class CameraOwner {

    private val current = MutableStateFlow<Lease?>(null)

    /**
     * A client re-acquiring under the same id emits nothing new.
     */
    val holder: Flow<CameraClient?> = current
        .map { it?.client }
        .distinctUntilChanged()

    val currentHolder: CameraClient?
        get() = current.value?.client

    /**
     * Забирает камеру. Если её держит клиент с тем же id или *более низкого*
     * приоритета, передаёт владение и вызывает его [onPreempted].
     * Иначе возвращает [CameraAcquireResult.Busy].
     */
    fun acquire(client: CameraClient, onPreempted: (CameraClient) -> Unit): CameraAcquireResult {
        // One lease per call, so every retry of the loop publishes the same object.
        val lease = Lease(client, onPreempted)
        while (true) {
            val observed = current.value
            if (observed == null) {
                if (current.compareAndSet(null, lease)) {
                    return CameraAcquireResult.Granted(lease)
                }
                continue
            }
            // Equal priority with a different id is Busy; only a strictly higher number preempts.
            if (!canPreempt(client, observed.client)) {
                return CameraAcquireResult.Busy(observed.client)
            }
            if (current.compareAndSet(observed, lease)) {
                // Владение уже у нас; сообщаем вытесненному клиенту.
                observed.onPreempted(client)
                return CameraAcquireResult.Granted(lease)
            }
            // Состояние изменили параллельно — повторяем попытку.
        }
    }

    /** Ждёт, пока камера освободится или её можно будет вытеснить, затем захватывает её. */
    suspend fun acquireWhenAvailable(
        client: CameraClient,
        onPreempted: (CameraClient) -> Unit,
    ): CameraLease {
        while (true) {
            // Ждём лёгкую проверку по значению, затем пытаемся атомарно захватить камеру.
            current.first { existing -> existing == null || canPreempt(client, existing.client) }
            // The wait above is only a hint; a competitor may take the camera first, so Busy loops
            // back.
            when (val acquired = acquire(client, onPreempted)) {
                is CameraAcquireResult.Granted -> return acquired.lease
                is CameraAcquireResult.Busy -> Unit
            }
        }
    }

    private fun canPreempt(requester: CameraClient, holder: CameraClient): Boolean =
        requester.id == holder.id || requester.priority > holder.priority

    private inner class Lease(
        override val client: CameraClient,
        val onPreempted: (CameraClient) -> Unit,
    ) : CameraLease {

        /**
         * Identity check: false after release or once another acquire replaced this lease.
         */
        override val isActive: Boolean
            get() = current.value === this

        override fun release() {
            // Does nothing after preemption, so a stale lease never frees a newer holder's camera.
            current.compareAndSet(this, null)
        }

        override fun toString(): String = "CameraLease(${client.id}, active=$isActive)"
    }
}
