// Stand-in for fleet.common.document: documents and scratch documents as store entities, undo-group keys.
package fleet.common.document

import andel.undo.UndoGroupAttributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import kotlinx.serialization.builtins.serializer

data class DocumentEntity(override val eid: EID) : Entity {
  val text: String by textAttr
  val fileAddress: FileAddress? by fileAddressAttr

  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val textAttr = requiredValue("text", String.serializer())
    val fileAddressAttr = optionalValue("fileAddress", FileAddress.serializer())
  }
}

data class ScratchDocumentEntity(override val eid: EID) : Entity {
  val fallbackName: String by fallbackNameAttr
  val document: DocumentEntity by documentAttr

  companion object : EntityType<ScratchDocumentEntity>(ScratchDocumentEntity::class, ::ScratchDocumentEntity) {
    val fallbackNameAttr = requiredValue("fallbackName", String.serializer())
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}

fun ChangeScope.createScratch(text: String, name: String, mediaType: MediaType? = null, languageId: LanguageId? = null): ScratchDocumentEntity {
  val document = DocumentEntity.new { it[DocumentEntity.textAttr] = text }
  return ScratchDocumentEntity.new {
    it[ScratchDocumentEntity.fallbackNameAttr] = name
    it[ScratchDocumentEntity.documentAttr] = document
  }
}

data class SharedRangeMarker(override val eid: EID) : Entity

open class BackendUndoGroupKey {
  open fun toAttributes(): UndoGroupAttributes = UndoGroupAttributes()
}

class FileSize
