/*
 * Shows a collapsible panel listing what a signature does not prove, such as the missing timestamp
 * and the lab-issued certificates. The divider and toggle row always draw, and the fixed lines
 * appear below them only while the remembered open flag is true.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** What a signature here does and does not prove. */
private val SCOPE_LINES = listOf(
    "No hay sello de tiempo: la hora mostrada es la de registro del servidor y no forma parte de la firma.",
    "Los certificados provienen de la CA de laboratorio del despacho; no son e.firma ni de un prestador acreditado.",
    "Firmar acredita que el equipo del firmante abrió y autenticó el contenido, no que la persona lo leyó.",
    "Sin sello de tiempo no se puede afirmar que una firma sea anterior a la revocación o al vencimiento de su certificado.",
    "Si este equipo ve un caso por primera vez ya en modo directo, no puede saber si antes era conjunto. Sólo el administrador puede pasar un caso de conjunto a directo.",
    "Los nombres los informa el servidor; la identidad de cada firma es la persona del certificado, cuyo identificador corto aparece al señalar el ícono del firmante.",
)

/**
 * initiallyOpen only seeds the flag on first composition, so later changes to the argument are
 * ignored.
 */
@Composable
fun SignatureScope(initiallyOpen: Boolean = false) {
    // The flag is remembered, so a click's result survives recomposition without the caller
    // holding any state.
    var open by remember { mutableStateOf(initiallyOpen) }
    HorizontalDivider()
    // The icon tracks the flag: expandLess while open, expandMore while closed.
    QuietAction(
        icon = if (open) SdocIcons.expandLess else SdocIcons.expandMore,
        text = "Alcance de la firma",
        onClick = { open = !open },
    )
    // Returning early leaves a collapsed panel as just the divider and toggle row.
    if (!open) return
    Column(
        modifier = Modifier.padding(start = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The lines render in list order as small muted text, 6 dp apart and indented 12 dp.
        SCOPE_LINES.forEach { line ->
            Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
