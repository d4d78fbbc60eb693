/*
 * Builds the desktop screen for registering a person and listing the people already registered.
 * PersonRegistrationControls keeps the form's draft inputs in remembered state and reads
 * registration status from RecoveryView. It sends register and cancel requests through act as
 * suspend blocks that run against SessionController. The width it is given decides, through
 * personsSideBySide, whether the form and the directory sit in a row or stack in a column.
 * PersonRow draws each PersonEntry with chips for admin status and signature scheme.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.veltetia.core.PersonEntry
import org.veltetia.core.RecoveryView
import org.veltetia.core.SessionController
import org.veltetia.core.SignatureProfiles

/**
 * Each triple holds the kind value passed to registerPerson, its label, and its icon. PersonRow
 * checks the same "lawyer" value to choose the shield icon.
 */
private val KIND_OPTIONS = listOf(
    Triple("client", "Cliente", SdocIcons.person),
    Triple("lawyer", "Abogado", SdocIcons.shield),
)

/**
 * Each scheme number is passed to registerPerson as is, and its label comes from
 * SignatureProfiles.label.
 */
private val SCHEME_OPTIONS = listOf(
    1,
    2,
)

/**
 * The form's fixed width in the row layout and its maximum width when stacked.
 */
val PERSON_FORM_WIDTH = 400.dp

/**
 * Together with the form width and the gap, side by side needs at least 400 + 32 + 280 = 712 dp.
 */
val DIRECTORY_MIN_WIDTH = 280.dp

private val PERSONS_GAP = 32.dp

/**
 * True when the person form and the directory fit side by side, each at its
 * floor width, with the gap between them.
 */
fun personsSideBySide(width: Dp): Boolean =
    width >= PERSON_FORM_WIDTH + PERSONS_GAP + DIRECTORY_MIN_WIDTH

/**
 * The person registration form next to (or above) the directory of people.
 *
 * While a registration is shown together with its invitation, the form is
 * replaced by the [InvitationCard]; the clipboard write goes through [copy].
 */
@Composable
fun PersonRegistrationControls(
    act: (suspend SessionController.() -> Unit) -> Unit,
    view: RecoveryView,
    enabled: Boolean,
    invitation: String? = null,
    people: List<PersonEntry> = emptyList(),
    copy: (String) -> Unit = ::copyToClipboard,
) {
    // The drafts survive recomposition through remember, and nothing here clears them after
    // registering. They also persist while the invitation card replaces the form, because they
    // live outside the form lambda.
    var displayName by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("client") }
    var identityVerified by remember { mutableStateOf(false) }
    var signatureScheme by remember { mutableStateOf(1) }

    val registeredPerson = view.registeredPerson
    val shown = view.shownRegistration
    // The card replaces the form only when both values exist. A shown registration without
    // invitation text falls through to the error line in the directory.
    val showingInvitation = shown != null && invitation != null

    val form = @Composable {
        if (showingInvitation) {
            // showingInvitation already guarantees both values are non-null, so these checks never
            // throw. The personId is captured here, so cancel targets the registration shown when
            // this was composed.
            val personId = checkNotNull(shown).personId
            InvitationCard(
                checkNotNull(invitation),
                copy,
                { act { dismissRegistrationAction(personId) } },
                view.registrationUsed,
            )
        } else {
            Text(
                text = "Nueva persona",
                style = MaterialTheme.typography.titleMedium,
            )
            RecoveryField("Nombre", displayName, enabled) { displayName = it }
            Row {
                KIND_OPTIONS.forEach { (value, label, icon) ->
                    ChoiceRow(
                        selected = kind == value,
                        enabled = enabled,
                        label = label,
                        icon = icon,
                        select = { kind = value },
                    )
                }
            }
            Row {
                SCHEME_OPTIONS.forEach { scheme ->
                    ChoiceRow(
                        selected = signatureScheme == scheme,
                        enabled = enabled,
                        label = SignatureProfiles.label(scheme),
                        select = { signatureScheme = scheme },
                    )
                }
            }
            // The whole row is toggleable, so a click on the label also flips the box. The
            // Checkbox gets a null onCheckedChange so it has no click handler of its own, and the
            // row carries the Checkbox role.
            Row(
                modifier =
                    Modifier.toggleable(
                        value = identityVerified,
                        role = Role.Checkbox,
                        enabled = enabled,
                        onValueChange = { identityVerified = it },
                    ).padding(end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = identityVerified,
                    onCheckedChange = null,
                    enabled = enabled,
                    modifier = Modifier.padding(12.dp),
                )
                Text(text = "Identidad verificada")
            }
            Box(modifier = Modifier.padding(top = 8.dp)) {
                // The button stays disabled for a name that is empty or only whitespace, such as "
                // ". A valid name is still passed untrimmed.
                PrimaryAction(
                    icon = SdocIcons.personAdd,
                    text = "Registrar",
                    enabled = enabled && displayName.isNotBlank(),
                    onClick = {
                        act {
                            // The draft values are read when the click runs, not when the lambda
                            // was built.
                            registerPerson(displayName, kind, identityVerified, signatureScheme)
                        }
                    },
                )
            }
        }
    }

    // Items emitted here land directly in whichever Column calls directory(), so that Column's
    // spacing applies between the rows.
    val directory = @Composable {
        // A registration shown without an invitation means the invitation
        // could not be built; say so instead of leaving the form unchanged.
        if (shown != null && invitation == null) {
            ErrorLine("No se pudo generar la invitaci\u00f3n.")
        }
        // The just-registered person is highlighted in the list.
        people.forEach { person ->
            PersonRow(person, selected = person.personId == registeredPerson?.personId)
        }
    }

    // The form keeps a fixed width and the directory takes the rest when both
    // fit side by side; otherwise the form stacks above the directory.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // For example, a maxWidth of 700 dp is below 712 dp, so the layout stacks.
        if (personsSideBySide(maxWidth)) {
            Row(horizontalArrangement = Arrangement.spacedBy(PERSONS_GAP)) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.width(PERSON_FORM_WIDTH),
                ) {
                    form()
                }
                // weight(1f) gives the directory whatever the fixed-width form leaves, but never
                // less than 280 dp.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier =
                        Modifier
                            .weight(1f)
                            .widthIn(min = DIRECTORY_MIN_WIDTH),
                ) {
                    directory()
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // When stacked, the form may shrink below 400 dp on narrow windows but never grows
                // past it.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.widthIn(max = PERSON_FORM_WIDTH),
                ) {
                    form()
                }
                // With the column's 8 dp spacing on each side, this leaves 8 + 16 + 8 = 32 dp
                // between form and directory, matching PERSONS_GAP.
                Spacer(Modifier.height(16.dp))
                directory()
            }
        }
    }
}

/**
 * Any kind other than "lawyer" gets the person icon.
 */
@Composable
private fun PersonRow(
    person: PersonEntry,
    selected: Boolean,
) {
    // The name on one line, then the admin and signature scheme chips.
    SelectableRow(selected, true, if (person.kind == "lawyer") SdocIcons.shield else SdocIcons.person, null) {
        Text(
            text = person.displayName,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chips wrap onto a second line when the row is narrow.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The admin chip appears only for admins, while the scheme chip is always shown.
            if (person.admin) {
                StatusChip(SdocIcons.adminPanelSettings, "Administración", Tone.NEUTRAL)
            }
            StatusChip(SdocIcons.key, SignatureProfiles.label(person.signatureScheme), Tone.NEUTRAL)
        }
    }
}
