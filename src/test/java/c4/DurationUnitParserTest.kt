package c4

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.time.DurationUnit.*

class DurationUnitParserTest {
    @Test
    fun fromIsoUnit() {
        assertEquals(listOf(DAYS, HOURS, MINUTES, SECONDS),
            listOf(false to 'D', true to 'H', true to 'M', true to 'S').map { DurationUnitParser.fromIsoUnit(it.second, it.first) })
        assertThrows(IllegalArgumentException::class.java) { DurationUnitParser.fromIsoUnit('M', false) }
        assertThrows(IllegalArgumentException::class.java) { DurationUnitParser.fromIsoUnit('D', true) }
    }

    @Test
    fun fromShortName() {
        assertEquals(listOf(DAYS, HOURS, MINUTES, SECONDS, MILLISECONDS, MICROSECONDS, NANOSECONDS),
            "d h m s ms us ns".split(" ").map(DurationUnitParser::fromShortName))
        assertThrows(IllegalArgumentException::class.java) { DurationUnitParser.fromShortName("MS") }
    }
}
