package online.belrilor.clever.ui

/** One satellite: its kind, ring, start position, size and speed. */
private data class Sat(val kind: Int, val ring: Float, val start: Float, val size: Float, val speed: Float)
