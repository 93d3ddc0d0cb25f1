/*
 * Holds one copy or move step, from a source on one filesystem to a target on another, and derives
 * the step for each child of a directory.
 */
package fleet.frontend.undo

import fleet.api.FileAddress
import fleet.api.FileAttributes
import fleet.api.FileInfo
import fleet.api.resolveChild
import fleet.common.topology.Filesystem

data class CopyMoveInfo(
  val sourceFs: Filesystem,
  val source: FileAddress,
  val targetFs: Filesystem,
  val target: FileAddress,
  val sourceAttrs: FileAttributes,
) {
  fun resolveChild(child: FileInfo): CopyMoveInfo {
    val source = source.resolveChild(child.name)
    val target = target.resolveChild(child.name)
    // Both addresses gain the child's name, and the child's listing attributes are required to be
    // present.
    return copy(source = source, target = target, sourceAttrs = child.attributes!!)
  }
}
