package online.belrilor.clever

import kotlinx.coroutines.flow.update

/**
 * Opens the checkout URL for a tariff, shows a note on what happens after
 * payment and then refreshes the session. For the extra-device tariff the
 * note explains how to use the slot on the second device.
 */
internal suspend fun payTariff(
    model: CleverViewModel,
    token: String,
    tariffId: String,
    method: String,
    openUrl: (String) -> Unit,
) {
    // Checked before paying. If extraDevice is null, this is always false.
    val extra = tariffId == model._state.value.extraDevice?.id
    openUrl(model.api.pay(token, tariffId, method))
    model._state.update { it.copy(showPaywall = false, payHint = if (extra)
        "После оплаты слот появится сам. На втором устройстве войдите тем же Google или Telegram."
        else "После оплаты вернитесь сюда — статус обновится сам.")
    }
    // The paywall is already closed when this refresh runs.
    model.applySession(model.api.session(token))
}
