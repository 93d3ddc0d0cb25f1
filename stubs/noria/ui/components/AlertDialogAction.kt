// Stand-in for noria.ui.components: alert dialog buttons.
package noria.ui.components

enum class AlertDialogActionType { Confirm, Cancel }

sealed class AlertDialogAction(val text: String, val type: AlertDialogActionType) {
  class Confirm(text: String) : AlertDialogAction(text, AlertDialogActionType.Confirm)
  class Cancel(text: String = "Cancel") : AlertDialogAction(text, AlertDialogActionType.Cancel)
}
