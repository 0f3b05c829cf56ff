/*
 * Assigns an integer code to each layout element, with flag bits that mark date and clock
 * elements. With the flags removed, the codes run from 1 to 36 without gaps.
 */
package ai.garrovio.backend.common.dateTimeParser

public object Std {
    /**
     * Zero means no element, and no other code uses it.
     */
    public const val empty: Int = 0

    // Date elements carry bit 256, clock elements carry bit 512
    public const val stdLongMonth: Int = 257
    public const val stdMonth: Int = 258
    public const val stdNumMonth: Int = 259
    public const val stdZeroMonth: Int = 260
    public const val stdLongWeekDay: Int = 261
    public const val stdWeekDay: Int = 262
    public const val stdDay: Int = 263
    public const val stdUnderDay: Int = 264
    public const val stdZeroDay: Int = 265
    public const val stdUnderYearDay: Int = 266
    public const val stdZeroYearDay: Int = 267

    /**
     * Clock codes are 512 plus the running index, so stdHour is 512 + 12 and continues after
     * stdZeroYearDay's 11.
     */
    public const val stdHour: Int = 524
    public const val stdHour12: Int = 525
    public const val stdZeroHour12: Int = 526
    public const val stdMinute: Int = 527
    public const val stdZeroMinute: Int = 528
    public const val stdSecond: Int = 529
    public const val stdZeroSecond: Int = 530

    /**
     * Years come after the clock codes in the index but carry the date bit: 275 is 256 + 19.
     */
    public const val stdLongYear: Int = 275
    public const val stdYear: Int = 276

    /**
     * The AM/PM markers carry the clock bit: 533 is 512 + 21.
     */
    public const val stdPM: Int = 533
    public const val stdpm: Int = 534

    /**
     * Zone codes carry neither flag bit, so masking them with 256 or 512 gives zero.
     */
    public const val stdGarrovioTZ: Int = 23
    public const val stdTZ: Int = 24
    public const val stdISO8601TZ: Int = 25
    public const val stdISO8601SecondsTZ: Int = 26
    public const val stdISO8601ShortTZ: Int = 27
    public const val stdISO8601ColonTZ: Int = 28
    public const val stdISO8601ColonSecondsTZ: Int = 29
    public const val stdNumTZ: Int = 30
    public const val stdNumSecondsTz: Int = 31
    public const val stdNumShortTZ: Int = 32
    public const val stdNumColonTZ: Int = 33
    public const val stdNumColonSecondsTZ: Int = 34

    /**
     * Fractional-second codes also carry no flag, and 36 ends the index.
     */
    public const val stdFracSecond0: Int = 35
    public const val stdFracSecond9: Int = 36
}
