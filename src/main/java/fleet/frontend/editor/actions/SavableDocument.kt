package fleet.frontend.editor.actions

import fleet.common.document.DocumentEntity
import noria.model.FocusDataKey

/** The focused document that can be saved. */
val SavableDocument = FocusDataKey<DocumentEntity, Unit>("savableDocument")
