/*
 * Shows a received invitation as a card with its QR code, name and fingerprint, plus a copy
 * action. The raw text is decoded once per distinct text for the name and fingerprint, and the QR
 * is encoded once for the QR image. A Canvas then paints that QR matrix cell by cell. The used
 * flag swaps the QR for a check mark and hides both the fingerprint and the copy button. The copy
 * callback always receives the original text unchanged, and copyToClipboard is a callback that
 * fits that signature.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import kotlin.math.floor

import org.veltetia.core.InvitationCodec
import org.veltetia.core.QrCode

private const val QUIET_MODULES = 4  // módulos de margen blanco a cada lado del QR
private const val MODULE_DP = 3  // tamaño nominal de cada módulo del QR, en dp

/**
 * Tarjeta de invitación: QR dibujado en un Canvas cuadrado con quiet zone, el nombre de la
 * invitación, la huella de confianza y el botón "Copiar invitación". [used] sustituye el QR por un
 * check verde (invitación ya utilizada). Con [close] aparece una X en la esquina superior-derecha.
 */
@Composable
fun InvitationCard(text: String, copy: (String) -> Unit, close: (() -> Unit)? = null, used: Boolean = false) {
    // Keyed on text, so decoding runs again only when a different invitation string is passed, not
    // on every recomposition.
    val invitation = remember(text) { InvitationCodec.decode(text) }
    Card(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (used) {
                    HintedIcon(
                        SdocIcons.checkCircleFilled, "Invitación usada", MaterialTheme.colorScheme.verified,
                        Modifier.size(96.dp),
                    )
                } else {
                    QrImage(text)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(SdocIcons.personFilled, "Persona", tint = MaterialTheme.colorScheme.primary)
                    // When the decoded invitation carries no name, the same generic label used for
                    // the icon is shown instead.
                    Text(invitation.name ?: "Persona", style = MaterialTheme.typography.titleLarge)
                }
                // La huella y el copiar solo se muestran mientras la invitación no se ha usado.
                if (!used) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(SdocIcons.fingerprint, "Huella de confianza", Modifier.size(32.dp))
                        Text(invitation.fingerprint(), style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Monospace)
                    }
                }
                // The callback gets the raw invitation string, not the decoded fields, so whatever
                // it copies can be decoded again as is.
                if (!used) PrimaryAction(SdocIcons.contentCopy, "Copiar invitación", true, onClick = { copy(text) })
            }
            if (close != null) {
                // Overlaid in the outer Box rather than placed in the Column, so the close button
                // never pushes the centred content down.
                Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                    HintedIconButton(SdocIcons.close, "Cerrar", close)
                }
            }
        }
    }
}

/**
 * Dibuja la matriz del QR en un Canvas: fondo blanco con quiet zone y módulos negros.
 */
@Composable
private fun QrImage(text: String) {
    val qr = remember(text) { QrCode.encode(text) }
    // Nominal side counts the quiet zone on both edges: a 25-module code gives (25 + 8) × 3 = 99
    // dp.
    val side = ((qr.size + QUIET_MODULES * 2) * MODULE_DP).dp
    Canvas(Modifier.size(side).semantics { contentDescription = "Código QR de la invitación" }) {
        // Módulo de un número entero de píxeles (mínimo 1), con el código centrado en el lienzo.
        val module = floor(size.minDimension / (qr.size + QUIET_MODULES * 2)).coerceAtLeast(1f)
        // Uses the smaller side for both axes. For example, 148.5 px gives module = floor(148.5 /
        // 33) = 4 and offset = floor((148.5 − 100) / 2) = 24 px, so rounding can widen the margin
        // beyond four modules.
        val offset = floor((size.minDimension - module * qr.size) / 2)
        // The white fill must come first: it supplies the quiet zone and every light module, and
        // the dark squares are then painted on top.
        drawRect(Color.White)
        for (y in 0 until qr.size) for (x in 0 until qr.size) {
            // Only dark cells are drawn; light cells stay as the white background.
            if (qr.dark(x, y)) drawRect(
                Color.Black,
                topLeft = Offset(offset + x * module, offset + y * module),
                size = Size(module, module),
            )
        }
    }
}

fun copyToClipboard(text: String) {
    // The null owner means no callback is registered for when another application takes over the
    // clipboard.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
