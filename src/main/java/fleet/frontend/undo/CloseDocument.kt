/*
 * Removes every view showing a file and every document for that file in one change, so observers
 * never see the views without the documents.
 */
package fleet.frontend.undo

import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.ViewEntity
import fleet.kernel.change

suspend fun closeDocument(address: FileAddress) {
  change {
    // Only views whose location is a FileViewLocation with this address match; views of other
    // kinds stay.
    ViewEntity.all().filter { (it.location as? FileViewLocation)?.location?.fileAddress == address }.forEach { delete(it) }
    DocumentEntity.all().filter { it.fileAddress == address }.forEach { delete(it) }
  }
}
