/*
 * Feeds each VPN phase into the view model's state together with the error code VpnStatus holds at
 * that moment. Connected or Connecting clears the message, Error turns the code into text through
 * human, and other phases keep the message as it is.
 */
package online.belrilor.clever

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import online.belrilor.clever.vpn.VpnStatus
import online.belrilor.clever.vpn.VpnStatus.Phase

/**
 * Collector that maps a VPN [Phase] into UI state.
 */
internal class PhaseCollector(
    private val model: CleverViewModel,
) : FlowCollector<Phase> {
    override suspend fun emit(value: Phase) {
        // The code is read when the phase arrives, so it is whatever VpnStatus.error holds at that
        // moment.
        val code = VpnStatus.error.value
        model._state.update {
            it.copy(
                vpnPhase = value,
                error = when (value) {
                    Phase.Connected, Phase.Connecting -> ""
                    Phase.Error -> model.human(RuntimeException(code))
                    else -> it.error
                },
                // Открыть пейволл при ошибке с причиной device_limit.
                showPaywall = it.showPaywall ||
                    (value == Phase.Error && code.contains("device_limit")),
            )
        }
    }
}
