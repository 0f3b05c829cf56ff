/*
 * Base of the file tree; fullName joins parent and name with no separator, so "docs/" and "a.txt"
 * give "docs/a.txt".
 */
package ai.garrovio.backend.common.tools.files

sealed class OSPathItem(val name: String) {
    fun fullName(parent: String?) = if (parent.isNullOrEmpty()) name else parent + name
}
