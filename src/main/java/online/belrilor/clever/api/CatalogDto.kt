/*
 * Holds a tariff list, a nullable extra-device tariff and a device cap.
 */
package online.belrilor.clever.api

/**
 * maxDevices falls back to 10 when the caller leaves it out.
 */
data class CatalogDto(
    val tariffs: List<TariffDto>,
    val extraDevice: TariffDto?,
    val maxDevices: Int = 10,
)
