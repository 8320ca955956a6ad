package online.belrilor.clever

/** Extracts a referral code from a pasted link or a bare code such as `u123` or `ref_123`. */
private fun parseReferral(input: String): String {
    val v = input.trim()
    if (v.isBlank()) return ""
    return Regex("[?&]ref=([^&#]+)").find(v)?.groupValues?.getOrNull(1)
        ?: Regex("clevervpn://ref/([^/?#]+)").find(v)?.groupValues?.getOrNull(1)
        ?: if (Regex("(?:ref_)?u\\d+").matches(v) || Regex("ref_\\d+").matches(v)) v else ""
}
