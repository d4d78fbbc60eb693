/*
 * Renders the form for creating a case or editing its sharing policy, holding each field in local
 * Compose state seeded from the case being edited or from defaults. Every click writes to that
 * state, and each recomposition derives from it the threshold to save, the validity checks and
 * whether the submit button is enabled. Manager options are drawn from the ticked lawyers, and
 * unticking a lawyer also clears the manager if it was that person. On submit the state is packed
 * into a CaseDraft and handed to the caller, which does the saving.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.veltetia.core.CaseDraft
import org.veltetia.core.CaseItem
import org.veltetia.core.GlobalPolicyInfo
import org.veltetia.core.PersonEntry
import org.veltetia.core.SignatureProfiles
import org.veltetia.desktop.PersonLabels

/**
 * Formulario de reparto de un expediente: quién es el cliente, qué abogados
 * participan, cuál es el responsable y cómo se reparte la lectura. Sirve tanto
 * para crear un caso como para cambiar su política; el código del expediente
 * solo se puede editar al crear.
 */

private const val MAX_CASE_CODE_CHARS = 64

@Composable
fun CaseDraftForm(
    initial: CaseItem?,
    people: List<PersonEntry>,
    global: GlobalPolicyInfo?,
    enabled: Boolean,
    submit: (CaseDraft) -> Unit,
    cancel: () -> Unit,
) {
    // Keying remember on initial discards every edit and reseeds all six fields whenever the
    // caller passes a different case, or switches between creating and editing.
    var code by remember(initial) { mutableStateOf(initial?.code ?: "") }
    var client by remember(initial) { mutableStateOf(initial?.clientPersonId) }
    var lawyers by remember(initial) { mutableStateOf(initial?.lawyerPersonIds ?: emptyList()) }
    var manager by remember(initial) { mutableStateOf(initial?.managerPersonId) }
    var mode by remember(initial) { mutableStateOf(initial?.sharingMode ?: "joint") }
    var threshold by remember(initial) { mutableIntStateOf(initial?.threshold ?: 1) }

    Text(if (initial == null) "Nuevo expediente" else "Política de ${initial.code}", style = MaterialTheme.typography.titleMedium)

    RecoveryField("Código del expediente", code, enabled && initial == null) { code = it }

    Text("Cliente", style = MaterialTheme.typography.titleSmall)
    val clients = people.filter { it.kind == "client" }
    if (clients.isEmpty()) {
        Text("No hay clientes registrados.")
    }
    // Picking a radio replaces the client id, so at most one client is held; a stored id absent
    // from people stays in state with no radio shown as selected.
    clients.forEach { person ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = client == person.personId,
                onClick = { client = person.personId },
                enabled = enabled,
            )
            Text(personOption(person))
        }
    }

    Text("Abogados", style = MaterialTheme.typography.titleSmall)
    val lawyerPeople = people.filter { it.kind == "lawyer" }
    lawyerPeople.forEach { lawyer ->
        val checked = lawyer.personId in lawyers
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = checked,
                onCheckedChange = { nowSelected ->
                    lawyers = if (nowSelected) lawyers + lawyer.personId else lawyers - lawyer.personId
                    if (!nowSelected && manager == lawyer.personId) {
                        // Clearing the manager here keeps it among the ticked lawyers; otherwise
                        // the state would keep an id that no manager radio shows.
                        manager = null
                    }
                },
                enabled = enabled,
            )
            Text(personOption(lawyer))
        }
    }

    Text("Abogado responsable", style = MaterialTheme.typography.titleSmall)
    if (lawyers.isEmpty()) {
        Text("Elija primero a los abogados del caso.")
    }
    lawyers.forEach { id ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = manager == id,
                onClick = { manager = id },
                enabled = enabled,
            )
            Text(PersonLabels.label(id, people, null))
        }
    }

    Text("Modo de reparto", style = MaterialTheme.typography.titleSmall)
    ModeOption(
        selected = mode == "direct",
        enabled = enabled,
        label = "Directo",
        explanation = "Cliente y abogados reciben la clave completa y abren cada uno por su cuenta.",
    ) { mode = "direct" }
    ModeOption(
        selected = mode == "joint",
        enabled = enabled,
        label = "Conjunto",
        explanation = "Abrir exige al cliente y a t abogados al mismo tiempo.",
    ) { mode = "joint" }

    val lawyerCount = lawyers.size
    val joint = mode == "joint"
    // In direct mode this is the value shown in the notice below and the one submitted, while
    // threshold itself is left untouched for a return to joint mode.
    val effectiveThreshold = draftThreshold(joint, threshold, initial?.threshold, lawyerCount)
    if (!joint) {
        Text(
            "Cada versión de un caso directo se abre con t = 1. El caso conserva " +
                "t = $effectiveThreshold para volver al modo conjunto.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (joint) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unticking lawyers does not lower threshold: with t = 3 and one of three lawyers
            // removed, the row reads "t = 3 de 2", only minus is enabled, and submit stays
            // disabled until t is back to 2.
            OutlinedButton(onClick = { threshold -= 1 }, enabled = enabled && threshold > 1) {
                Text("-")
            }
            Text("t = $threshold de $lawyerCount abogados")
            OutlinedButton(onClick = { threshold += 1 }, enabled = enabled && threshold < lawyerCount) {
                Text("+")
            }
        }
        global?.let {
            Text(
                "Política global: t mínimo ${it.minThreshold}, máximo ${it.maxLawyers} abogados.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    val trimmedCode = code.trim()
    val codeValid = trimmedCode.isNotEmpty() && trimmedCode.length <= MAX_CASE_CODE_CHARS
    val chosenClient = client
    val chosenManager = manager
    // In direct mode the raw threshold is not checked, because draftThreshold clamps the submitted
    // value instead.
    val thresholdValid = !joint || threshold in 1..lawyerCount
    // The global policy bounds every case: at most maxLawyers lawyers and, in joint mode, t at least minThreshold.
    val withinPolicy = global == null || (lawyerCount <= global.maxLawyers && (!joint || threshold >= global.minThreshold))
    // The membership check also rejects a stored manager that is not among the ticked lawyers.
    val complete = codeValid && chosenClient != null && lawyerCount > 0 &&
        chosenManager != null && chosenManager in lawyers && thresholdValid && withinPolicy

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // checkNotNull cannot throw here because this button is enabled only when complete, which
        // already requires both ids to be non-null.
        Button(
            onClick = {
                submit(
                    CaseDraft(
                        code = trimmedCode,
                        clientPersonId = checkNotNull(chosenClient),
                        lawyerPersonIds = lawyers,
                        managerPersonId = checkNotNull(chosenManager),
                        threshold = effectiveThreshold,
                        sharingMode = mode,
                    ),
                )
            },
            enabled = enabled && complete,
        ) {
            Text(if (initial == null) "Crear expediente" else "Guardar política")
        }
        // Cancel ignores enabled, so it stays clickable while the rest of the form is disabled.
        OutlinedButton(onClick = cancel) {
            Text("Cancelar")
        }
    }
}

@Composable
private fun ModeOption(
    selected: Boolean,
    enabled: Boolean,
    label: String,
    explanation: String,
    choose: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = choose, enabled = enabled)
        Text("$label: $explanation")
    }
}

private fun personOption(person: PersonEntry): String =
    "${person.displayName} · ${SignatureProfiles.label(person.signatureScheme)} · " +
        PersonLabels.shortId(person.personId)

/**
 * El umbral que se guarda cuando se crea o edita un caso. En modo conjunto es el
 * elegido en el formulario; en modo directo se conserva el umbral guardado (o, si
 * no lo hay, el actual), acotado entre 1 y el número de abogados, para poder volver
 * al modo conjunto.
 */
fun draftThreshold(joint: Boolean, current: Int, stored: Int?, lawyerCount: Int): Int {
    // The joint value is returned unclamped; the form's thresholdValid check is what keeps it
    // within 1..lawyerCount.
    if (joint) return current
    val kept = stored ?: current
    // Example: direct mode, stored 5 and three lawyers gives 3; no stored value, current 1 and no
    // lawyers gives coerceIn(1, 1) = 1, because maxOf keeps the upper bound from falling below the
    // lower one.
    return kept.coerceIn(1, maxOf(lawyerCount, 1))
}
