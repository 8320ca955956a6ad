package online.belrilor.clever.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds process-wide VPN state as StateFlows for collectors. Each mutator sets error and phase
 * together.
 */
object VpnStatus {
    enum class Phase { Idle, Connecting, Connected, Error }

    private val _phase = MutableStateFlow(Phase.Idle)
    private val _error = MutableStateFlow("")
    val phase: StateFlow<Phase> = _phase
    val error: StateFlow<String> = _error

    fun connecting() { _error.value = ""; _phase.value = Phase.Connecting }
    fun connected() { _error.value = ""; _phase.value = Phase.Connected }
    fun idle() { _error.value = ""; _phase.value = Phase.Idle }
    /**
     * The code is set before the phase, so a collector reacting to Error already finds it in
     * error.
     */
    fun failed(code: String) { _error.value = code; _phase.value = Phase.Error }
}
