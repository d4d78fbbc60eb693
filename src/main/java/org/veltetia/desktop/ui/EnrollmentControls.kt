/*
 * Renders the enrollment controls: reviewing and deciding enrollment requests, authorizing an
 * administrator recovery that disables lost devices, and revoking a device. All screen state is
 * held in remembered Compose variables. Each action launches a helper such as lookupEnrollment,
 * decideEnrollment, grantRecovery or revokeDevice in a coroutine, passing it the controller, and
 * the result comes back as view.candidate on a later recomposition. Which review dialog opens is
 * worked out again on every recomposition by matching reviewing or requested against
 * view.candidate. Actions that cannot be undone first store a snapshot (grant, confirm) and run
 * only when ConfirmOperation is confirmed.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.EnrollmentLabels
import org.veltetia.core.PendingEnrollment
import org.veltetia.core.RecoveryView
import org.veltetia.core.SessionController
import org.veltetia.core.SigningFingerprint

/**
 * Enrollment approval, administrator recovery and device revocation controls.
 */
@Composable
fun EnrollmentControls(
    controller: SessionController,
    view: RecoveryView,
    enabled: Boolean,
    // On the approvals surface, list the pending queue instead of the section title.
    approvals: Boolean = false,
) {
    // The coroutines launched here are tied to this composition, so Compose cancels any still
    // running when the controls leave the screen.
    val scope = rememberCoroutineScope()
    // Case directory, used to name people in the reviews.
    val directory by controller.cases.collectAsState()
    var enrollmentId by remember { mutableStateOf("") }
    // Holds the request ID whose looked-up candidate may open the review dialog; null means only a
    // review picked from the queue can open it.
    var requested by remember { mutableStateOf<String?>(null) }
    // The review picked from the queue, kept until it is decided or dismissed.
    var reviewing by remember { mutableStateOf<EnrollmentReview?>(null) }
    var sourceOne by remember { mutableStateOf("") }
    var sourceTwo by remember { mutableStateOf("") }
    var grant by remember { mutableStateOf<EnrollmentCandidate?>(null) }
    var identified by remember { mutableStateOf(false) }
    // The ID lookup starts open unless the queue is shown.
    var lookup by remember { mutableStateOf(!approvals) }

    if (approvals) {
        PendingApprovalsContent(view.approvals, enabled) { pending ->
            // Open the review right away and fetch the request behind it.
            reviewing = EnrollmentReview.of(pending)
            requested = pending.id
            // The dialog opens before the fetch completes, so until then confirmedBy and
            // differsFrom receive a null or unrelated candidate.
            scope.launch { inspectPendingEnrollment(controller, pending) }
        }
        QuietAction(
            if (lookup) SdocIcons.expandLess else SdocIcons.expandMore,
            "Buscar por ID",
        ) { lookup = !lookup }
    } else {
        HorizontalDivider()
        Text("Aprobar un equipo", style = MaterialTheme.typography.titleMedium)
    }
    if (lookup) {
        RecoveryField(
            "ID de inscripción",
            enrollmentId,
            enabled = enabled,
            onChange = { enrollmentId = it },
        )
        SecondaryAction(
            SdocIcons.fingerprint, "Consultar",
            enabled = enabled && enrollmentId.isNotBlank(),
        ) {
            // Clearing the queue review lets the lookup result alone decide the dialog; the stored
            // ID is trimmed so it can equal candidate.id.
            reviewing = null
            requested = enrollmentId.trim()
            scope.launch { inspectEnrollmentId(controller, enrollmentId) }
        }
    }
    val candidate = view.candidate
    // Example: reviewing is null, requested is "E1" and the candidate is E1 in pending_approval,
    // so a review is built and the dialog opens. If E1 is instead awaiting_recovery, review stays
    // null and the card below shows it.
    val review = when (val held = reviewing) {
        // A review picked from the queue stays; it takes the candidate's current
        // state once the looked-up candidate is the same request.
        is EnrollmentReview ->
            if (candidate != null && candidate.id == held.id) held.copy(state = candidate.state) else held
        else ->
            if (candidate != null && candidate.id == requested && candidate.state == "pending_approval") {
                EnrollmentReview.of(candidate, directory.people, directory.me)
            } else {
                null
            }
    }
    if (review != null) {
        EnrollmentReviewDialog(
            review,
            confirmable = review.confirmedBy(candidate),
            mismatch = review.differsFrom(candidate),
            enabled = enabled,
            dismiss = { reviewing = null; requested = null },
        ) { approve ->
            val decided = checkNotNull(candidate)
            // Both are cleared before launching so the dialog closes at once, and the decision
            // goes to the candidate captured when approve was pressed.
            reviewing = null
            requested = null
            scope.launch { decideCandidate(controller, decided, approve) }
        }
    }
    // The card appears only while no dialog is open. With the ID lookup closed on the queue
    // surface, it shows only candidates awaiting recovery.
    if (candidate != null && review == null && (lookup || candidate.state == "awaiting_recovery")) {
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val shown = EnrollmentReview.of(candidate, directory.people, directory.me)
                EnrollmentReviewBody(shown)

                if (candidate.state == "pending_approval") {
                    // Setting requested makes the next recomposition build a review for this
                    // pending candidate, so the card disappears and the dialog takes its place.
                    SecondaryAction(SdocIcons.checkCircle, "Decidir", enabled) {
                        // Asking for the decision opens the review dialog for this request.
                        requested = candidate.id
                    }
                }
            }
        }
        // Recovery controls need both a recover request and the awaiting_recovery state; any other
        // purpose or state hides them.
        val recovery = candidate.purpose == "recover" && candidate.state == "awaiting_recovery"
        if (view.isAdmin && recovery) {
            Text("La reidentificación administrativa es previa. Se inhabilitarán los equipos perdidos de esta persona.")
            RecoveryField("Primer dispositivo perdido", sourceOne, enabled, onChange = { sourceOne = it })
            RecoveryField("Segundo dispositivo perdido (opcional)", sourceTwo, enabled, onChange = { sourceTwo = it })
            Row {
                Checkbox(identified, onCheckedChange = { identified = it }, enabled = enabled)
                Text("Confirmo la reidentificación externa.")
            }
            // Clicking stores the current candidate in grant, so the confirmation acts on that
            // request even if view.candidate changes afterwards.
            OutlinedButton(
                onClick = { grant = candidate },
                enabled = enabled && identified && sourceOne.isNotBlank(),
            ) { Text("Inhabilitar equipos y autorizar recuperación") }
        }
    }
    // The lost set trims both fields, drops blank ones and merges duplicates. For example, "A "
    // and "A" become {A}, and an empty second field leaves just the first device.
    grant?.let { approved ->
        val lost = listOf(sourceOne.trim(), sourceTwo.trim()).filter { it.isNotEmpty() }.toSet()
        // Confirming clears grant before launching, so the dialog closes and a second click cannot
        // launch the grant again. The identified flag read at that moment is passed on.
        ConfirmOperation(
            "Inhabilitar equipos y autorizar recuperación",
            "Confirmar autorización",
            enabled,
            onDismiss = { grant = null },
            onConfirm = {
                grant = null
                scope.launch { authorizeCandidate(controller, approved, lost, identified) }
            },
        ) {
            // Show who is being recovered and which devices lose access.
            EnrollmentReviewBody(
                EnrollmentReview.of(approved, directory.people, directory.me),
            )
            Text("Equipos que perderán acceso: ${lost.joinToString()}.")
            Text("La autorización no recupera partes ausentes ni sustituye el quórum.")
        }
    }
    // On the queue surface this divider separates the revoke section; the other layout already
    // opened with a divider above its title.
    if (approvals) HorizontalDivider()
    RevokeControls(controller, view, enabled)
}

/**
 * Collects a device ID and a reason, which defaults to lost, and runs revokeDevice only after
 * confirmation.
 */
@Composable
private fun RevokeControls(controller: SessionController, view: RecoveryView, enabled: Boolean) {
    val scope = rememberCoroutineScope()
    var deviceId by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("lost") }
    var confirm by remember { mutableStateOf<Pair<String, String>?>(null) }
    Text("Retirar un equipo", style = MaterialTheme.typography.titleMedium)
    RecoveryField("Dispositivo que se revocará", deviceId, enabled, onChange = { deviceId = it })
    Row {
        // The two buttons act as a single choice, and a check mark shows the selected reason.
        OutlinedButton(onClick = { reason = "lost" }, enabled = enabled) {
            Text(if (reason == "lost") "✓ Perdido" else "Perdido")
        }
        OutlinedButton(onClick = { reason = "compromise" }, enabled = enabled) {
            Text(if (reason == "compromise") "✓ Compromiso" else "Compromiso")
        }
    }
    // Clicking stores the trimmed ID and the reason as a pair, so editing the field afterwards
    // does not change what is being confirmed.
    OutlinedButton(
        onClick = { confirm = deviceId.trim() to reason },
        enabled = enabled && deviceId.isNotBlank(),
    ) {
        Text("Revocar dispositivo")
    }
    // Confirming clears the pair before the revocation is launched, which closes the dialog.
    confirm?.let { (device, selected) ->
        ConfirmOperation(
            "Revocar dispositivo",
            "Confirmar revocación",
            enabled,
            onDismiss = { confirm = null },
            onConfirm = { confirm = null; scope.launch { revokeSelectedDevice(controller, device, selected) } },
        ) {
            Text("Dispositivo: $device · motivo: $selected")
            Text("Se invalidarán sesiones y operaciones pendientes. La CA revocará ambos certificados.")
            // Only a compromise revocation adds the warning that the affected documents need
            // rotation.
            if (selected == "compromise") {
                Text("Los documentos afectados requerirán rotación; las copias antiguas pueden seguir expuestas.")
            }
        }
    }
}

/** The queue of enrollment requests awaiting a decision; picking one hands it to [select]. */
@Composable
fun PendingApprovalsContent(approvals: List<PendingEnrollment>, enabled: Boolean, select: (PendingEnrollment) -> Unit) {
    if (approvals.isEmpty()) {
        EmptyState(SdocIcons.checkCircle, "Sin inscripciones pendientes")
        return
    }
    approvals.forEach { pending ->
        SelectableRow(false, enabled, deviceClassIcon(pending.deviceClass), { select(pending) }) {
            Text("${pending.personName} · ${pending.label}", style = MaterialTheme.typography.titleSmall)
            Text(
                "${EnrollmentLabels.purpose(pending.purpose)} · huella ${SigningFingerprint.short(pending.signingKeyHash)} · vence ${readableTime(pending.expiresAt)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
