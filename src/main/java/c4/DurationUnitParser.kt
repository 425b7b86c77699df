package c4

import kotlin.time.DurationUnit

/**
 * A helper abstract class for parsing text representations of [DurationUnit] instances.
 */
abstract class DurationUnitParser : DurationParserBase() {

    /**
     * Both parsers throw IllegalArgumentException on unknown input instead of returning null, so
     * callers that must reject bad text have to catch it.
     */
    companion object {
        /**
         * Parses a [DurationUnit] from a single-letter duration unit designator used in the ISO 8601 duration format.
         * @param unitChar The character to parse.
         * @param inTime Whether the specified character is part of the time part of a duration.
         * Outside the time part only `'D'` is supported; inside it `'H'`, `'M'` and `'S'` are supported.
         */
        fun fromIsoUnit(unitChar: Char, inTime: Boolean): DurationUnit = when {
            // Before the time part only 'D' is accepted; 'M' there would mean months in ISO 8601
            // and is rejected rather than read as minutes.
            !inTime ->
                when (unitChar) {
                    'D' -> DurationUnit.DAYS
                    else -> throw IllegalArgumentException("Invalid or unsupported duration ISO non-time unit: $unitChar")
                }
            else ->
                when (unitChar) {
                    'H' -> DurationUnit.HOURS
                    'M' -> DurationUnit.MINUTES
                    'S' -> DurationUnit.SECONDS
                    else -> throw IllegalArgumentException("Invalid duration ISO time unit: $unitChar")
                }
        }

        /**
         * Parses a [DurationUnit] from the short name such as `"ms"` (case sensitive).
         * The units `d`, `h`, `m`, `s`, `ms`, `us` and `ns` are supported.
         */
        fun fromShortName(unitName: String): DurationUnit = when (unitName) {
            "d" -> DurationUnit.DAYS
            "h" -> DurationUnit.HOURS
            "m" -> DurationUnit.MINUTES
            "s" -> DurationUnit.SECONDS
            "ms" -> DurationUnit.MILLISECONDS
            "us" -> DurationUnit.MICROSECONDS
            "ns" -> DurationUnit.NANOSECONDS
            else -> throw IllegalArgumentException("Unknown duration unit short name: $unitName")
        }
    }

}
