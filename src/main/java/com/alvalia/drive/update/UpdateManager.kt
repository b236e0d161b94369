package com.alvalia.drive.update

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Singleton des mises à jour APK : un seul état partagé, quel que soit
 * l'écran qui l'affiche ou le déclenche.
 */
object UpdateManager {

    /** Où en est la proposition actuelle. */
    enum class Phase { OFFER, DOWNLOADING, READY, ALLOW }

    /**
     * Main.immediate keeps every state change on the main thread, so the fields need no locking.
     * SupervisorJob stops one failed job from cancelling the scope and later checks or downloads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Progress callbacks may arrive off the main thread, so each update is posted here before it
     * touches shared state.
     */
    private val main = Handler(Looper.getMainLooper())
    private var job: Job? = null

    /** Proposition affichée à l'utilisateur, ou null s'il est à jour. */
    var offer: AppUpdate? = null
        private set
    var phase: Phase = Phase.OFFER
        private set
    var done: Long = 0L
        private set
    var total: Long = 0L
        private set

    /** Dernier message d'erreur, affiché en rouge sous la bannière. */
    var error: String? = null
        private set

    /** Appelée à chaque changement d'état. */
    var onChange: (() -> Unit)? = null

    private var checking = false
    private var lastCheck = 0L
    private var snoozedCode = 0L

    private const val CHECK_EVERY_MS = 10 * 60_000L

    /** Une version « plus tard » est masquée ; une version plus récente réapparaît. */
    fun isSnoozed(u: AppUpdate): Boolean {
        return !u.required && snoozedCode == u.versionCode
    }

    /** Prévient l'écouteur [onChange]. */
    internal fun changed() {
        onChange?.invoke()
    }

    /**
     * Interroge le serveur. Sans effet si déjà en cours, si un téléchargement
     * tourne (il ne doit pas s'interrompre), ou si le dernier contrôle est
     * trop récent — sauf [force].
     */
    fun check(ctx: Context, force: Boolean = false) {
        if (checking || phase == Phase.DOWNLOADING) return
        val now = System.currentTimeMillis()
        // After a failure, lastCheck is set 9 minutes in the past (600000 − 60000 ms), so the next
        // unforced check runs after about 1 minute.
        if (!force && now - lastCheck < CHECK_EVERY_MS) return

        val app = ctx.applicationContext
        checking = true
        scope.launch {
            try {
                receive(Updater.fetch(app))
                // Only a successful fetch resets the 10-minute delay.
                lastCheck = System.currentTimeMillis()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of being treated
                // as a network failure.
                throw e
            } catch (e: Exception) {
                // Hors ligne / serveur : silence, on réessaiera plus tard.
                // On recule l'échéance pour réessayer dans 1 min.
                lastCheck = System.currentTimeMillis() - CHECK_EVERY_MS + 60_000
            } finally {
                // This runs on success, failure and cancellation, so a later check is never
                // blocked.
                checking = false
            }
        }
    }

    /** Applique la réponse du serveur à l'affichage. */
    internal fun receive(u: AppUpdate?) {
        val cur = offer
        when {
            u == null -> {
                // Revenu à jour en cours de route : on retire la bannière,
                // sauf si l'utilisateur télécharge déjà ce qui était proposé.
                if (cur != null && phase != Phase.DOWNLOADING) {
                    offer = null
                    phase = Phase.OFFER
                    error = null
                    changed()
                }
            }
            // For the same version, phase, done and total are kept, so a running download or a
            // READY state survives the refresh.
            cur != null && cur.versionCode == u.versionCode -> {
                // Même version : on met à jour le contenu sans relancer
                // une éventuelle installation.
                if (cur != u) { offer = u; changed() }
            }
            else -> {
                // Nouvelle version : nouvelle bannière, état neuf.
                offer = u
                phase = Phase.OFFER
                done = 0
                total = u.size
                error = null
                changed()
            }
        }
    }

    /** Télécharge l'APK proposé (scope applicatif : survit à la navigation). */
    fun download(ctx: Context) {
        val u = offer ?: return
        // Guards against a second tap starting a parallel download.
        if (phase == Phase.DOWNLOADING) return
        val app = ctx.applicationContext
        phase = Phase.DOWNLOADING
        done = 0
        total = u.size
        error = null
        changed()
        job = scope.launch {
            try {
                val file = Updater.download(app, u) { d, t ->
                    main.post {
                        // Les écouteurs peuvent traîner après une annulation.
                        if (phase == Phase.DOWNLOADING) {
                            done = d
                            total = t
                            changed()
                        }
                    }
                }
                // The file is checked on the IO thread before it can reach READY.
                val err = withContext(Dispatchers.IO) { Updater.check(app, file) }
                if (err != null) {
                    // Fichier rejeté : ne jamais l'installer.
                    file.delete()
                    // A rejected file sends the user back to the offer, with the reason shown.
                    phase = Phase.OFFER
                    error = err
                    changed()
                    return@launch
                }
                phase = Phase.READY
                error = null
                changed()
                // Téléchargement réussi : on enchaîne sur l'installateur.
                install(app)
            } catch (e: CancellationException) {
                // After a cancel, phase leaves DOWNLOADING, so progress posts that are still
                // queued are ignored. The error stays as it was set when the download started.
                phase = Phase.OFFER
                done = 0
                changed()
                throw e
            } catch (e: Exception) {
                phase = Phase.OFFER
                // Used when the exception has no message or only a blank one.
                error = e.message?.takeIf { it.isNotBlank() }
                    ?: "Échec du téléchargement : réessayez."
                changed()
            }
        }
    }

    /** Annule un téléchargement en cours. */
    fun cancelDownload() {
        if (phase != Phase.DOWNLOADING) return
        job?.cancel()
    }

    /** Ouvre l'installateur si la permission « installer » est accordée. */
    fun install(ctx: Context) {
        val u = offer ?: return
        val app = ctx.applicationContext
        val file = Updater.fileFor(app, u)
        // The file is checked before the permission, so a missing APK never leads to the settings
        // screen.
        if (!file.isFile) {
            // Fichier disparu entre-temps : on propose de le re-télécharger.
            phase = Phase.OFFER
            changed()
            return
        }
        if (!Updater.canInstall(app)) {
            phase = Phase.ALLOW
            changed()
            return
        }
        try {
            Updater.install(app, file)
            phase = Phase.READY
            error = null
        } catch (e: Exception) {
            // Ne jamais croire que l'installation a démarré si Android refuse
            // l'ouverture : l'utilisateur doit pouvoir relancer l'action.
            phase = Phase.READY
            error = "Android n'a pas pu ouvrir l'installation. Touchez « Installer » pour réessayer."
        }
        changed()
    }

    /** Ouvre le réglage « installer des applis inconnues ». */
    fun openAllowSettings(ctx: Context) {
        try {
            Updater.openAllowSettings(ctx.applicationContext)
        } catch (e: Exception) {
            error = "Impossible d'ouvrir le réglage d'Android : ouvrez Réglages > Applications > SICOS DRIVE > Installer des applications inconnues."
            changed()
        }
    }

    /** « Plus tard » — masque cette version jusqu'à la prochaine. */
    fun later() {
        val u = offer ?: return
        if (u.required) return // une mise à jour obligatoire ne se repousse pas
        // Only one snoozed version is remembered, and a different versionCode does not match it.
        snoozedCode = u.versionCode
        changed()
    }

    /**
     * Au retour sur l'appli (l'utilisateur revient des réglages, d'où il a
     * peut-être accordé la permission) : on enchaîne tout seul sur
     * l'installation si elle vient de devenir possible.
     */
    fun onResume(ctx: Context) {
        // Only acts when the flow stopped for lack of permission.
        if (offer == null || phase != Phase.ALLOW) return
        if (Updater.canInstall(ctx.applicationContext)) install(ctx)
    }
}
