package n3

/**
 * One timed line of lyrics: time is the start in milliseconds.
 */
data class LyricLine(val time: Long, val text: String)
