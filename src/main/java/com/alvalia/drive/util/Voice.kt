package com.alvalia.drive.util

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Minimal French text-to-speech. Sentences are queued (not interrupted).
 *
 * Callbacks passed to [sayThen] fire after the sentence has been spoken, never when queuing.
 *
 * Each sentence carries its OWN completion callback (routed through a per-utterance map) instead
 * of one shared consumable slot, so a sentence spoken while another is in flight cannot steal the
 * other's callback. An utterance that never reports back is resolved after [SAFETY_MS], so a
 * silent engine never leaves a callback hanging. Words spoken before the engine's async init is
 * ready are queued and flushed once it reports success (resolving their callbacks immediately if
 * it never does).
 *
 * [init] must be called once with app context. [warmUp] creates the engine ahead of the first
 * sentence.
 */
object Voice : TextToSpeech.OnInitListener {
    private var app: Context? = null
    private var tts: TextToSpeech? = null
    private var ready = false
    private var failed = false
    private val main = Handler(Looper.getMainLooper())
    private var seq = 0
    private val waiting = HashMap<String, () -> Unit>()
    private val pending = ArrayList<Item>()

    private class Item(val text: String, val done: (() -> Unit)?)

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    /** Create the TextToSpeech engine up front (idempotent) so spoken words are not lost to init. */
    fun warmUp() {
        if (!enabled) return
        main.post {
            val ctx = app ?: return@post
            // A failed engine is never recreated here.
            if (tts == null && !failed) tts = TextToSpeech(ctx, this)
        }
    }

    /**
     * Defaults to on when init has not run or nothing has been stored.
     */
    var enabled: Boolean
        get() = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getBoolean(KEY_ON, true) ?: true
        set(v) {
            app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putBoolean(KEY_ON, v)?.apply()
            // Turning voice off means nothing more may play: resolve the backlog and silence the
            // current speech.
            if (!v) main.post {
                flushPending()
                tts?.stop()
            }
        }

    fun say(text: String) {
        if (text.isBlank() || !enabled) return
        main.post { sayOnMain(Item(text, null)) }
    }

    /** Speak [text]; run [done] once it has finished (immediately if muted, blank, or unavailable). */
    fun sayThen(text: String, done: () -> Unit) {
        main.post {
            if (text.isBlank() || !enabled || failed || app == null) done()
            else sayOnMain(Item(text, done))
        }
    }

    /** Main thread only. */
    private fun sayOnMain(item: Item) {
        if (failed) { item.done?.invoke(); return }
        val ctx = app ?: run { item.done?.invoke(); return }
        val engine = tts ?: TextToSpeech(ctx, this).also { tts = it }
        if (!ready) {
            // Bounded so a long pre-init stretch can never pile up; overflow resolves immediately.
            // Flushed in onInit once the engine reports.
            if (pending.size < MAX_PENDING) pending.add(item) else item.done?.invoke()
            return
        }
        if (!speakItem(engine, item)) {
            // Engine refused to speak: recreate it, and re-queue THIS sentence so it is spoken
            // once the new engine is ready.
            try { engine.shutdown() } catch (_: Exception) {}
            tts = TextToSpeech(ctx, this).also {
                // Until the new engine reports, later sentences queue behind this one.
                ready = false
                pending.clear()
                pending.add(item)
            }
        }
    }

    /** Speak a queued item; false if the engine is not (or no longer) speaking. */
    private fun speakItem(engine: TextToSpeech, item: Item): Boolean {
        // Ids are unique for the life of the process ("sicos-0", "sicos-1", …), so map entries
        // never collide.
        val id = "sicos-${seq++}"
        val cb = item.done
        if (cb != null) {
            waiting[id] = cb
            // If the engine never reports back, resolve anyway so the callback cannot hang.
            main.postDelayed({ finished(id) }, SAFETY_MS)
        }
        if (engine.speak(item.text, TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.ERROR) {
            // The delayed safety post stays queued but finds nothing. The caller resolves or
            // re-queues the item, so the callback never runs twice.
            waiting.remove(id)
            return false
        }
        return true
    }

    /** Main thread only: resolve and forget one utterance (idempotent — first caller wins). */
    private fun finished(id: String) {
        // Removing before invoking makes completion idempotent. The safety timeout, onDone,
        // onError and onStop may all fire for one id, but only the first one runs the callback.
        waiting.remove(id)?.invoke()
    }

    /** Main thread only: resolve every queued callback (pre-init backlog / engine failure). */
    private fun flushPending() {
        // The list is copied and cleared before any callback runs, so callbacks always see an
        // empty backlog.
        val drop = ArrayList(pending)
        pending.clear()
        drop.forEach { it.done?.invoke() }
    }

    // --- OnInitListener ---
    override fun onInit(status: Int) {
        // Hops to main so the engine state and the pending list change on a single thread.
        main.post {
            val engine = tts ?: return@post
            if (status != TextToSpeech.SUCCESS) {
                // The failure is permanent: warmUp never recreates the engine, and later sentences
                // resolve at once.
                failed = true
                flushPending()
                return@post
            }
            // Prefer a native fr_FR voice; fall back to plain French. Slightly slower for clarity.
            val r = engine.setLanguage(Locale.FRANCE)
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                engine.setLanguage(Locale.FRENCH)
            }
            engine.setSpeechRate(0.95f)

            // Play speech as navigation guidance, like turn-by-turn prompts.
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )

            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // The engine reports on its own thread. Posting keeps the waiting map touched only
                // on the main looper.
                override fun onDone(utteranceId: String?) { utteranceId?.let { id -> main.post { finished(id) } } }
                override fun onError(utteranceId: String?) { utteranceId?.let { id -> main.post { finished(id) } } }
                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    // A stopped utterance never reports onDone: resolve it here so its callback
                    // does not wait for the safety cap.
                    utteranceId?.let { id -> main.post { finished(id) } }
                }
            })
            // Set before draining, so sentences arriving afterwards speak directly instead of
            // queuing behind the drain.
            ready = true
            val backlog = ArrayList(pending)
            pending.clear()
            // A refusal during the drain resolves that callback at once rather than recreating the
            // engine.
            for (item in backlog) if (!speakItem(engine, item)) item.done?.invoke()
        }
    }

    /**
     * A callback waits at most 25 s for an engine that never reports.
     */
    private const val SAFETY_MS = 25_000L
    private const val MAX_PENDING = 6
    private const val PREFS = "sicos_drive"
    private const val KEY_ON = "voice_on"
}
