/*
 * Tree leaf pairing a file name with its text body.
 */
package ai.garrovio.backend.common.tools.files

class OSFileContent(name: String, val body: String) : OSPathItem(name)
