/*
 * Hosts the app's Compose UI and connects it to the outside world. Incoming deep links go to the
 * view model: a Google sign-in answer or a possible referral. Outgoing actions are started here:
 * browser URLs, the Google OAuth page, the system VPN consent dialog, the package installer and
 * the notification permission prompt. AuthScreen and HomeScreen only draw a UiState and report
 * taps and text edits through callbacks, so the caller decides what each action does.
 */
package online.belrilor.clever

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import online.belrilor.clever.vpn.CleverVpnService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import online.belrilor.clever.vpn.VpnStatus

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the view model to this activity, so it is created lazily on
     * first access and survives configuration changes.
     */
    val viewModel: CleverViewModel by viewModels()

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the Activity Result API requires. RESULT_OK means the user accepted the VPN consent
     * dialog; any other result, including backing out, is reported as a denial.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) CleverVpnService.start(this) else viewModel.vpnDenied()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called directly: the compiled class lacks the generic Function2 bridge setContent would call.
        val content = OnCreateContent(this)
        setContent { content() }
        // Covers a cold start from a link: the launching intent may already carry a sign-in answer
        // or a referral URI.
        handleLink(intent)
    }

    /**
     * When the activity is already running, a new link arrives here instead of onCreate, so it
     * goes through the same handler.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    /** clevervpn://google?id_token=... (or error=...) is Google's answer; any other link may carry a referral. */
    private fun handleLink(intent: Intent?) {
        // A plain launcher start has no data URI and is ignored.
        val uri = intent?.data ?: return
        if (uri.scheme == "clevervpn" && uri.host == "google") {
            val idToken = uri.getQueryParameter("id_token")
            if (!idToken.isNullOrBlank()) viewModel.google(idToken)
            else viewModel.googleFailed("Google не подтвердил вход: ${uri.getQueryParameter("error").orEmpty()}")
            return
        }
        // Every other URI, including other clevervpn hosts, is passed on whole as a string.
        viewModel.captureReferral(uri.toString())
    }

    fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun startVpn() {
        // prepare returns null once consent is already held, so the service starts at once;
        // otherwise it returns the system consent intent, whose result comes back through
        // vpnPermission.
        val consent = VpnService.prepare(this)
        if (consent == null) CleverVpnService.start(this) else vpnPermission.launch(consent)
    }

    fun installUpdate(file: File) {
        startActivity(installIntent(this, file))
    }

    fun openLoginLink() {
        openUrl(
            Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
                .appendQueryParameter("client_id", BuildConfig.GOOGLE_WEB_CLIENT_ID)
                .appendQueryParameter("redirect_uri", "clevervpn://google")
                .appendQueryParameter("response_type", "id_token")
                .appendQueryParameter("scope", "openid email profile")
                .appendQueryParameter("nonce", UUID.randomUUID().toString())
                .build().toString()
        )
    }

    /** New users register through the bot: the same Telegram sign-in. */
    fun openTelegramRegister() {
        // openUrl is passed as a callback, so the view model decides which URL to open and when.
        viewModel.startTelegram(::openUrl)
    }

    fun requestNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so nothing is requested there.
        // The request code is 1.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }
}

/** The package installer on the downloaded APK, shared through the FileProvider (R.xml.file_paths). */
internal fun installIntent(context: Context, file: File): Intent =
    Intent(Intent.ACTION_VIEW)
        .setDataAndType(
            FileProvider.getUriForFile(context, "${context.packageName}.files", file),
            "application/vnd.android.package-archive",
        )
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

/**
 * Each text field reports edits through onChange, tagged with a field key: "login", "password",
 * "name" or "pairCode". The three action buttons are disabled while state.busy is set, so a second
 * request cannot start before the first one ends.
 */
@Composable
fun AuthScreen(
    state: UiState,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onPair: () -> Unit,
    onChange: (field: String, value: String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Клевер VPN", style = MaterialTheme.typography.headlineMedium)
        Text("Почта или телефон. Telegram не нужен.")
        // The Email keyboard type is only an input hint; the same field also takes phone numbers.
        OutlinedTextField(
            value = state.login,
            onValueChange = { onChange("login", it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email или +79990000000") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        // PasswordVisualTransformation masks the text only on screen; the real value still goes
        // through onChange.
        OutlinedTextField(
            value = state.password,
            onValueChange = { onChange("password", it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            visualTransformation = PasswordVisualTransformation()
        )
        OutlinedTextField(
            value = state.name,
            onValueChange = { onChange("name", it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Имя (при регистрации)") }
        )
        // Blank means no error, so nothing is drawn and the layout does not reserve space for it.
        if (state.error.isNotBlank()) {
            Text(state.error, color = MaterialTheme.colorScheme.error)
        }
        // Register and sign-in share the login and password fields; the name field is labelled as
        // used only for registration.
        Button(
            onClick = onRegister,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy
        ) { Text("Зарегистрироваться") }
        OutlinedButton(
            onClick = onLogin,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy
        ) { Text("Войти") }
        Spacer(Modifier.height(12.dp))
        Text("Подписка уже есть в боте?")
        // The pair code has its own field and its own action, for linking a subscription that
        // already exists in the bot.
        OutlinedTextField(
            value = state.pairCode,
            onValueChange = { onChange("pairCode", it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Код привязки") }
        )
        TextButton(onClick = onPair, enabled = !state.busy) {
            Text("Привязать подписку из бота")
        }
    }
}

/**
 * Sections appear depending on the state: status text, connect controls only with an active
 * subscription, the trial button only while a trial is offered, and one pay button per tariff.
 */
@Composable
fun HomeScreen(
    state: UiState,
    onTrial: () -> Unit,
    onPay: (tariffId: String, method: String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onOpenSupport: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Привет, ${state.name.ifBlank { "друг" }}",
            style = MaterialTheme.typography.headlineSmall
        )
        if (state.subscriptionActive) {
            Text("Подписка до ${state.expiresAt.ifBlank { "—" }}")
            // Any phase other than Connected or Connecting, such as a disconnected or failed
            // tunnel, shows the prompt to connect.
            when (state.vpnPhase) {
                VpnStatus.Phase.Connected -> Text("VPN включён")
                VpnStatus.Phase.Connecting -> Text("Подключаем…")
                else -> Text("Нажмите «Подключить» — туннель поднимется сам.")
            }
        } else {
            Text("Подписки нет. Возьмите пробный день или тариф.")
        }
        if (state.error.isNotBlank()) {
            Text(state.error, color = MaterialTheme.colorScheme.error)
        }

        // When Connected, Disconnect is offered and is not blocked by busy. Otherwise Connect is
        // offered, and it is disabled while connecting or while a request is running.
        if (state.subscriptionActive) {
            val connecting = state.vpnPhase == VpnStatus.Phase.Connecting
            if (state.vpnPhase == VpnStatus.Phase.Connected) {
                OutlinedButton(
                    onClick = onDisconnect,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !connecting
                ) { Text("Отключить") }
            } else {
                Button(
                    onClick = onConnect,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !connecting && !state.busy
                ) { Text(if (connecting) "Подключение…" else "Подключить") }
            }
        }

        if (state.trialAvailable) {
            Button(
                onClick = onTrial,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy
            ) { Text("Пробный день") }
        }
        // Each tariff becomes its own button, and every one of them pays with the fixed method
        // "sbp".
        state.tariffs.forEach { t ->
            OutlinedButton(
                onClick = { onPay(t.id, "sbp") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy
            ) { Text("${t.title} · ${t.priceRub} ₽ · СБП") }
        }
        TextButton(onClick = onRefresh, enabled = !state.busy) { Text("Обновить статус") }
        // Support and logout have no busy check, so they stay usable during a running request.
        TextButton(onClick = onOpenSupport) { Text("Поддержка") }
        TextButton(onClick = onLogout) { Text("Выйти") }
    }
}
