/*
 * Plain tariff record whose days default to 0 and devices to 1.
 */
package online.belrilor.clever.api

data class TariffDto(
    val id: String,
    val title: String,
    val priceRub: Int,
    val days: Int = 0,
    val devices: Int = 1,
)
