/*
 * Models the update flow's states; only the permission and failure states carry data.
 */
package africa.cloaf.sos.ui

import java.io.File

sealed interface UpdateState {
  data object Offered : UpdateState

  data object Downloading : UpdateState

  data class NeedsPermission(val file: File) : UpdateState

  data class Failed(val cause: String) : UpdateState
}
