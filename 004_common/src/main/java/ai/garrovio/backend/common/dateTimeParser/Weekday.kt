/*
 * Days of the week, numbered from Sunday as 0 to Saturday as 6.
 */
package ai.garrovio.backend.common.dateTimeParser

enum class Weekday(val id: Int) {
    Sunday(0),
    Monday(1),
    Tuesday(2),
    Wednesday(3),
    Thursday(4),
    Friday(5),
    Saturday(6),
}
