/*
 * Tree node holding a folder name and its child items.
 */
package ai.garrovio.backend.common.tools.files

class OSFolderContent(name: String, val children: List<OSPathItem>) : OSPathItem(name)
