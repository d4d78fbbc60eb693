/*
 * Starts the desktop app: a leading flag runs an installation check or a benchmark instead;
 * otherwise it parses the options, opens the profile store off the UI thread, wraps it in a
 * runtime, and only then shows the Compose window. The window shares that runtime, locking it on
 * minimize and closing it before exit.
 */
package org.veltetia.desktop

import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.veltetia.desktop.storage.DesktopProfileStore
import org.veltetia.desktop.ui.DesktopScreen
import org.veltetia.desktop.ui.SecretInputs
import org.veltetia.desktop.ui.SdocTheme

fun main(args: Array<String>) {
    if (args.firstOrNull() == "--installation-check") {
        InstallationCheck.run(args.drop(1))
        return
    }
    // The benchmark runs only when it is the sole argument; with any other arguments it falls
    // through to option parsing.
    if (args.contentEquals(arrayOf("--benchmark"))) {
        VaultBenchmark.run()
        return
    }
    val options = try {
        DesktopOptions.parse(args)
    } catch (_: Exception) {
        System.err.println("Uso: SecureDocuments [--profile directorio] [--config archivo.json] | --benchmark")
        return
    }
    val runtime = try {
        runBlocking {
            withContext(Dispatchers.IO) {
                val store = DesktopProfileStore.open(options.profile)
                // If the runtime constructor throws, the store that was just opened is closed
                // before the failure is rethrown, so it is not left open.
                try { DesktopRuntime(store, SecretInputs::clearAll) } catch (failure: Throwable) { store.close(); throw failure }
            }
        }
    } catch (failure: Exception) {
        failure.printStackTrace(System.err)
        // Any Exception from opening the store or building the runtime ends startup here without a
        // window.
        JOptionPane.showMessageDialog(null, "No se pudo abrir el perfil. Compruebe permisos, biblioteca nativa y que otra instancia no lo use.", "Secure Documents", JOptionPane.ERROR_MESSAGE)
        return
    }
    application {
        val scope = rememberCoroutineScope()
        val state = rememberWindowState(width = 1200.dp, height = 820.dp)
        // The callback is remembered so recompositions reuse it. Inputs are cleared at once, and
        // exitApplication runs only after close completes.
        val onCloseRequest: () -> Unit = remember(scope, runtime, this) {
            {
                SecretInputs.clearAll()
                scope.launch {
                    runtime.close()
                    exitApplication()
                }
            }
        }
        Window(onCloseRequest, state, title = "Secure Documents") {
            // Keyed on the window, so the listener is attached once and removed on dispose.
            DisposableEffect(window) {
                // Lock the vault whenever the window is minimized.
                val listener = object : WindowAdapter() {
                    override fun windowIconified(event: WindowEvent) {
                        SecretInputs.clearAll()
                        scope.launch { runtime.lock("Almacén bloqueado al minimizar la aplicación.") }
                    }
                }
                window.addWindowListener(listener)
                onDispose { window.removeWindowListener(listener); SecretInputs.clearAll() }
            }
            SdocTheme { Surface { DesktopScreen(runtime, options.configuration.orEmpty()) } }
        }
    }
}
