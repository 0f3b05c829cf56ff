/*
 * Declares an empty class, visible only within its module, with no state or behavior.
 */
package ai.garrovio.backend.common.tools.files

internal class ResourceLoader {
}
