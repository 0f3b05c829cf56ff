/*
 * Pairs an integer id with its integer versions, visible only within this module.
 */
package ai.garrovio.backend.repositories

internal class IdWithVersion(val id: Int, val versions: List<Int>)
