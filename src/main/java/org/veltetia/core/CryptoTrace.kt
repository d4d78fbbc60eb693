/*
 * The cryptographic trace ("Bitácora criptográfica"): while it is switched on, every measured
 * cryptographic step of a flow is recorded with its primitive, standard, duration and the public
 * fields that describe it. Secrets never enter a step; Hidden fields name them by size only.
 */
package org.veltetia.core

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

enum class TraceFlow { INVITACION, ALTA, APROBACION, SESION, PUBLICAR, ABRIR, FIRMA, EVIDENCIA }

enum class TraceStatus { DONE, WAITING, FAILED }

data class Segment(val label: String, val size: Int, val secret: Boolean = false)

sealed interface TraceField {
    val name: String

    class Bytes(override val name: String, val value: ByteArray, val size: Int, val truncated: Boolean) : TraceField
    class Digest(override val name: String, val algorithm: String, val value: ByteArray) : TraceField
    class Hidden(override val name: String, val size: Int) : TraceField
    class Text(override val name: String, val value: String) : TraceField
    class Check(override val name: String, val ok: Boolean, val detail: String?) : TraceField
    class Layout(override val name: String, val segments: List<Segment>) : TraceField {
        val size: Int get() = segments.sumOf { it.size }
    }
}

data class TraceStep(
    val id: Long,
    val flow: TraceFlow,
    val title: String,
    val primitive: String,
    val standard: String?,
    val durationMicros: Long?,
    val status: TraceStatus,
    val fields: List<TraceField>,
)

class CryptoTrace {
    private val mutableEnabled = MutableStateFlow(false)
    private val mutableSteps = MutableStateFlow<List<TraceStep>>(emptyList())
    private val ids = AtomicLong()
    val enabled: StateFlow<Boolean> = mutableEnabled
    val steps: StateFlow<List<TraceStep>> = mutableSteps

    fun setEnabled(enabled: Boolean) {
        mutableEnabled.value = enabled
    }

    fun clear() {
        mutableSteps.value = emptyList()
    }

    /** Records a step without a measured duration, such as one that waits for another party. */
    fun record(flow: TraceFlow, title: String, primitive: String, standard: String?, status: TraceStatus, fields: List<TraceField>) {
        if (!mutableEnabled.value) return
        val step = TraceStep(ids.incrementAndGet(), flow, title, primitive, standard, null, status, fields)
        mutableSteps.update { it + step }
    }

    /**
     * Runs [action] and, while the trace is on, records it as one step whose fields come from the
     * result; a failure is recorded as FAILED and rethrown.
     */
    fun <T> measure(
        flow: TraceFlow,
        title: String,
        primitive: String,
        standard: String,
        fields: (T) -> List<TraceField>,
        action: () -> T,
    ): T {
        val start = System.nanoTime()
        val result = try {
            action()
        } catch (failure: Throwable) {
            add(flow, title, primitive, standard, start, TraceStatus.FAILED, listOf(TraceField.Check("Resultado", false, failure.message)))
            throw failure
        }
        if (mutableEnabled.value) add(flow, title, primitive, standard, start, TraceStatus.DONE, fields(result))
        return result
    }

    private fun add(flow: TraceFlow, title: String, primitive: String, standard: String, start: Long, status: TraceStatus, fields: List<TraceField>) {
        if (!mutableEnabled.value) return
        val micros = (System.nanoTime() - start) / 1_000
        mutableSteps.update { it + TraceStep(ids.incrementAndGet(), flow, title, primitive, standard, micros, status, fields) }
    }

    companion object {
        val shared: CryptoTrace = CryptoTrace()
    }
}
