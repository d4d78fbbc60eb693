/*
 * Renders the signed-in desktop area. UnlockedShell collects the runtime view and the session
 * controller's flows, and from them derives the authenticated, normal-scope and locally expired
 * flags and the section to show. ShellFrame stacks the top bar, the ending-soon banner, the busy
 * bar and the trace frame around ShellBody's rail and scrolling column, and SectionContent picks
 * the screen inside it. A refresh that finds the session expired reaches back through the
 * RefreshSession callback provided under LocalRefreshSession and sets the expired flag, which
 * disables every rail item but Account.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.veltetia.core.ClientView
import org.veltetia.core.CryptoTrace
import org.veltetia.core.SessionController
import org.veltetia.core.pollEnrollment
import org.veltetia.core.refreshCaseAdministration
import org.veltetia.core.retryPendingEndorsements
import org.veltetia.desktop.DesktopRuntime
import org.veltetia.desktop.SessionCountdown

// Estados terminales del enrolamiento propio: al alcanzar uno deja de seguirse.
private val FOLLOWED_ENROLLMENT_ENDS: Set<String> =
    setOf("active", "rejected", "expired", "blocked", "canceled")

/**
 * True only while not authenticated and the enrollment state is non-null and outside the terminal
 * set; for example, unauthenticated with "active" gives false, and any authenticated client gives
 * false whatever its state.
 */
fun followsOwnEnrollment(client: ClientView): Boolean =
    !client.authenticated && client.enrollmentState != null && client.enrollmentState !in FOLLOWED_ENROLLMENT_ENDS

/**
 * Área autenticada: barra superior, navegación lateral y la sección elegida,
 * con seguimiento del enrolamiento propio y de la expiración de la sesión.
 */
@Composable
fun UnlockedShell(runtime: DesktopRuntime) {
    val view by runtime.view.collectAsState()
    // With no document session the shell composes nothing, since every later flow comes from this
    // controller.
    val controller = runtime.documentSession ?: return
    val documents by controller.documents.collectAsState()
    val recovery by controller.recovery.collectAsState()
    val cases by controller.cases.collectAsState()
    val session = view.session
    // The controller's client state feeds expiry tracking and enrollment polling, while
    // view.session feeds the authenticated flag below.
    val client by controller.state.collectAsState()
    val scope = rememberCoroutineScope()

    // Keyed to the controller, so a new controller gets a fresh tracker and its expired flag
    // starts again at false.
    val expiry = remember(controller) { SessionExpiry() }
    // Marca local de sesión vencida, recalculada al cambiar la expiración.
    var expired by remember(controller) { mutableStateOf(false) }
    // Relaunches only when the authentication flag or expiresAt changes, so the clock is read once
    // per change and the once-a-second tick does not reach it.
    LaunchedEffect(expiry, client.authenticated, client.expiresAt) {
        expired = expiry.observe(
            authenticated = client.authenticated,
            lease = client.expiresAt,
            nowSeconds = System.currentTimeMillis() / 1000,
        )
    }

    // Observador de enrolamiento propio: sigue consultándolo hasta que
    // alcanza un estado terminal.
    val enrolling = followsOwnEnrollment(client)
    // Polls every 5000 ms only while followsOwnEnrollment holds, and stops once a terminal state
    // or authentication is reached; there is nothing to do after each refresh.
    AutoRefreshEffect(
        controller = controller,
        intervalMillis = 5_000,
        immediately = true,
        active = enrolling,
        read = { pollEnrollment(this) },
    )
    // A null session counts as not authenticated, and a local expiry overrides whatever the view
    // still reports.
    val authenticated = session?.authenticated == true && !expired
    // Any scope other than exactly "normal" is treated as provisioning by SectionContent.
    val normal = authenticated && session?.scope == "normal"
    // Si un refresco detecta la sesión expirada, se marca como vencida en local.
    val refreshSession = remember(controller, normal) {
        // Rebuilt when the controller or normal changes. The callback reads controller.state.value
        // at call time, so it records the latest expiresAt and not the one seen at creation.
        RefreshSession(normal) {
            expiry.expire(controller.state.value.expiresAt)
            expired = true
        }
    }
    // Remembered without keys, so the chosen section survives controller changes; it starts at
    // Account.
    var section by remember { mutableStateOf(Section.ACCOUNT) }
    // Administración sigue visible si la sesión vence estando en ella.
    val isAdmin = recovery.isAdmin || cases.me?.admin == true ||
        (expired && section == Section.ADMIN)
    var selectedVersion by remember { mutableStateOf<VersionRef?>(null) }
    // One-second wall clock, looping for as long as the shell is composed, that feeds the top bar
    // and the ending-soon check.
    var nowSeconds by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    LaunchedEffect(Unit) {
        while (true) {
            nowSeconds = System.currentTimeMillis() / 1000
            delay(1_000)
        }
    }
    // Runs each time the controller or normal changes, and does its work only once normal is true.
    // It leaves Account for Cases only if the user is still on Account, then refreshes devices,
    // case administration and pending endorsements in that order, each suspend call finishing
    // before the next.
    LaunchedEffect(controller, normal) {
        if (!normal) return@LaunchedEffect
        if (section == Section.ACCOUNT) section = Section.CASES
        controller.refreshDevices()
        refreshCaseAdministration(controller)
        retryPendingEndorsements(controller)
    }
    // The stored section is kept even when Admin is hidden, so regaining admin rights shows Admin
    // again without a new selection.
    val shown = if (section == Section.ADMIN && !isAdmin) Section.ACCOUNT else section
    // Insignias numéricas del navigation rail: pendientes de bandeja y de firmas.
    val badges =
        mapOf(
            Section.INBOX to documents.requests.size,
            Section.SIGNATURES to documents.pendingEndorsements,
        )

    // Descendants reach refreshSession through LocalRefreshSession and so can mark this shell
    // expired.
    CompositionLocalProvider(LocalRefreshSession provides refreshSession) {
        ShellFrame(
            topBar = {
                TopBar(runtime, view, controller, nowSeconds, expired, expired && shown != Section.ACCOUNT)
            },
            endingSoon = SessionCountdown.endingSoon(authenticated, session?.expiresAt, nowSeconds),
            busy = view.busy,
            message = view.message,
            sections = Section.entries.filterNot { it == Section.ADMIN && !isAdmin },
            selected = shown,
            badges = badges,
            select = { section = it },
            expired = expired,
        ) {
            // Launched in the composition's scope, so a login in progress is cancelled when the
            // shell leaves composition.
            val login: () -> Unit = { scope.launch { runtime.unlockedShellLogin() } }
            // A null next section keeps the current one; only the reference changes.
            val selectVersion: (VersionRef?, Section?) -> Unit = { reference, next ->
                selectedVersion = reference
                if (next != null) section = next
            }
            SectionContent(
                section = shown,
                runtime = runtime,
                controller = controller,
                authenticated = authenticated,
                normal = normal,
                expired = expired,
                loginEnabled = !view.busy,
                login = login,
                selectedVersion = selectedVersion,
                selectVersion = selectVersion,
            )
        }
    }
}

/**
 * Armazón común de la sección autenticada: barra, avisos, navegación y
 * contenido, con el panel de diagnóstico opcional alrededor del cuerpo.
 */
@Composable
fun ShellFrame(
    topBar: @Composable () -> Unit,
    endingSoon: Boolean,
    busy: Boolean,
    message: String,
    sections: List<Section>,
    selected: Section,
    badges: Map<Section, Int>,
    select: (Section) -> Unit,
    expired: Boolean = false,
    trace: CryptoTrace? = CryptoTrace.shared,
    traceOpen: Long? = null,
    content: @Composable () -> Unit,
) {
    // Order is top bar, optional banner, optional progress bar, divider, then the traced body
    // taking the rest of the height.
    Column(Modifier.fillMaxSize()) {
        topBar()
        if (endingSoon) SessionEndingBanner()
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        HorizontalDivider()
        TraceFrame(trace ?: CryptoTrace.shared, traceOpen) {
            ShellBody(sections, selected, badges, select, expired, message, content)
        }
    }
}

/**
 * Navegación lateral fija sobre NavigationRail con insignias numéricas, y el
 * contenido desplazable con su barra vertical.
 */
@Composable
private fun ShellBody(
    sections: List<Section>,
    selected: Section,
    badges: Map<Section, Int>,
    select: (Section) -> Unit,
    expired: Boolean,
    message: String,
    content: @Composable () -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        // The rail keeps a fixed 112 dp width, and the content takes the rest.
        NavigationRail(modifier = Modifier.width(112.dp).fillMaxHeight()) {
            sections.forEach { item ->
                val active = railSelected(item, selected, expired)
                val enabled = railEnabled(item, expired)
                // Disabled items stay listed; when expired, only Account accepts clicks.
                NavigationRailItem(
                    selected = active,
                    onClick = { select(item) },
                    enabled = enabled,
                    icon = {
                        RailIcon(
                            if (active) item.selectedIcon else item.icon,
                            railBadge(item, badges, expired),
                        )
                    },
                    label = { Text(item.title, textAlign = TextAlign.Center) },
                )
            }
        }
        VerticalDivider()
        val scroll = rememberScrollState()
        // weight(1f) gives the content box the full width left after the rail and divider.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Padding is applied after verticalScroll, so it scrolls along with the content.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A blank message draws nothing and takes no spacing slot.
                if (message.isNotBlank()) {
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                content()
            }
            // Shares the column's scroll state and is overlaid on the right edge of the box.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(scroll),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(end = 4.dp),
            )
        }
    }
}

/**
 * Guards run before the screen is chosen. An expired session on any section but Account shows the
 * expired state. Inbox, Cases, Signatures or Admin outside normal scope show a placeholder.
 * Devices and Account always render. For example, an authenticated session with a non-normal scope
 * on Cases shows "Equipo en aprovisionamiento".
 */
@Composable
private fun SectionContent(
    section: Section,
    runtime: DesktopRuntime,
    controller: SessionController,
    authenticated: Boolean,
    normal: Boolean,
    expired: Boolean,
    loginEnabled: Boolean,
    login: () -> Unit,
    selectedVersion: VersionRef?,
    selectVersion: (VersionRef?, Section?) -> Unit,
) {
    when {
        // Expiry is checked first, so it takes precedence over the provisioning placeholder.
        expired && section != Section.ACCOUNT -> {
            SessionExpiredState(loginEnabled, login)
            return
        }
        section in listOf(Section.INBOX, Section.CASES, Section.SIGNATURES, Section.ADMIN) && !normal -> {
            if (authenticated) {
                EmptyState(SdocIcons.computer, "Equipo en aprovisionamiento")
            } else {
                EmptyState(icon = SdocIcons.Cloud, title = "Sesión no iniciada")
            }
            return
        }
    }
    when (section) {
        Section.INBOX -> InboxScreen(controller)
        Section.CASES -> CasesScreen(controller, selectedVersion, selectVersion)
        // The first callback selects a version and keeps Signatures; the second selects it and
        // jumps to Cases.
        Section.SIGNATURES -> SignaturesScreen(
            controller,
            selectedVersion,
            { selectVersion(it, null) },
            { selectVersion(it, Section.CASES) },
        )
        // Devices gets a slot that builds BackupControls with whatever enabled flag the screen
        // passes.
        Section.DEVICES -> DevicesScreen(controller) { enabled -> BackupControls(controller, enabled) }
        Section.ADMIN -> AdminScreen(controller, runtime.unlockedConfig)
        Section.ACCOUNT -> AccountScreen(runtime)
    }
}

/**
 * Once expired, Account is the only enabled item.
 */
fun railEnabled(item: Section, expired: Boolean): Boolean =
    !expired || item == Section.ACCOUNT

/**
 * The highlight also needs the item to be enabled; for example, expired while showing Cases, no
 * item is highlighted.
 */
fun railSelected(item: Section, selected: Section, expired: Boolean): Boolean =
    item == selected && railEnabled(item, expired)

/**
 * Expiry hides every badge, and a section missing from the map counts as 0.
 */
fun railBadge(item: Section, badges: Map<Section, Int>, expired: Boolean): Int =
    if (expired) 0 else badges[item] ?: 0

@Composable
private fun RailIcon(icon: ImageVector, badge: Int) {
    // Counts of zero or less draw the bare icon; an inbox with 3 requests shows a badge reading 3.
    if (badge <= 0) Icon(icon, contentDescription = null)
    else BadgedBox(badge = { Badge { Text(badge.toString()) } }) {
        Icon(icon, contentDescription = null)
    }
}

/**
 * Centered column with an alarm-tinted clock icon, a title and a login action that is clickable
 * only when enabled, which the shell sets while the view is not busy.
 */
@Composable
fun SessionExpiredState(enabled: Boolean, login: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            SdocIcons.schedule,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.alarm,
            modifier = Modifier.size(48.dp),
        )
        Text("Sesión vencida", style = MaterialTheme.typography.titleMedium)
        PrimaryAction(SdocIcons.Cloud, "Iniciar sesión", enabled = enabled, onClick = login)
    }
}
