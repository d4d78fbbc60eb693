/*
 * Lists the shell's navigation sections in declaration order, each with a display title and an
 * icon pair for the unselected and selected states.
 */
package org.veltetia.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector

enum class Section(val title: String, val icon: ImageVector, val selectedIcon: ImageVector) {
  INBOX("Bandeja", SdocIcons.inbox, SdocIcons.inboxFilled),
  CASES("Expedientes", SdocIcons.folder, SdocIcons.folderFilled),
  SIGNATURES("Firmas", SdocIcons.draw, SdocIcons.drawFilled),
  DEVICES("Equipos", SdocIcons.computer, SdocIcons.computerFilled),
  ADMIN("Administración", SdocIcons.adminPanelSettings, SdocIcons.adminPanelSettingsFilled),
  ACCOUNT("Cuenta", SdocIcons.person, SdocIcons.personFilled),
}
