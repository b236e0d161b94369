package com.alvalia.drive.util

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.TextView
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.PlaceSuggestion
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Autocomplétion de lieux sur un [AutoCompleteTextView].
 *
 * Encapsule le TextWatcher, le débounce, l'appel à [Api.places] (biaisé sur la
 * position quand elle est connue) et l'adapter.
 *
 * @param position position de biais (null = position inconnue).
 */
class PlaceAutocomplete(
    private val field: AutoCompleteTextView,
    private val scope: CoroutineScope,
    private val position: () -> Pair<Double, Double>?,
) {
    companion object {
        /** Nombre mini de caractères avant d'interroger. */
        const val MIN_CHARS = 3
        private const val DEBOUNCE_MS = 350L
    }

    /** Dernier lieu CHOISI dans la liste (null après une saisie libre). */
    var picked: PlaceSuggestion? = null
        /**
         * The callback fires only on an actual change, so each keystroke setting null again does
         * not re-notify.
         */
        private set(value) {
            val changed = field != value
            field = value
            if (changed) onPickedChange?.invoke()
        }

    /** Notifié quand le lieu retenu change (choix liste / pré-remplissage / saisie libre). */
    var onPickedChange: (() -> Unit)? = null

    private val adapter = SuggestionAdapter(field.context)
    private var job: Job? = null
    private var settingText = false

    init {
        field.threshold = MIN_CHARS
        field.setAdapter(adapter)
        field.setOnItemClickListener { _, _, i, _ ->
            val s = adapter.getItem(i) ?: return@setOnItemClickListener
            // Stop any pending search so a late result cannot reopen the dropdown over the chosen
            // item.
            job?.cancel()
            // The text is set first with the watcher muted. `picked` is set afterwards, so the
            // watcher cannot clear the new choice.
            setQuietly(s.name)
            picked = s
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Nos propres setText (choix, pré-remplissage) ne ré-arment rien.
                if (settingText) return
                // Toute saisie manuelle invalide le choix précédent.
                picked = null
                search((s?.toString() ?: "").trim())
            }
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
        })
    }

    /**
     * Pré-remplit avec le premier lieu d'une liste déjà résolue ; la liste entière
     * reste proposée dans le dropdown (ouvert s'il y a plusieurs choix et que la
     * vue est attachée).
     */
    fun fill(list: List<PlaceSuggestion>) {
        val first = list.firstOrNull() ?: return
        job?.cancel()
        setQuietly(first.name)
        picked = first
        adapter.setItems(list)
        if (list.size > 1 && field.windowToken != null) {
            field.requestFocus()
            field.showDropDown()
        }
    }

    /** Remplit une saisie libre sans sélectionner de lieu. */
    fun fillText(text: String) {
        job?.cancel()
        setQuietly(text)
        picked = null
        adapter.setItems(emptyList())
    }

    private fun setQuietly(text: String) {
        // This works because `setText` calls `afterTextChanged` synchronously, while the flag is
        // still true.
        settingText = true
        // The `false` argument skips the view's own filtering pass, so setting text does not
        // trigger a dropdown refresh.
        field.setText(text, false)
        field.setSelection(field.text.length)
        settingText = false
    }

    fun cancel() { job?.cancel() }

    private fun search(q: String) {
        job?.cancel()
        // The job was already cancelled above, so a pending search cannot refill the list after it
        // is cleared here.
        if (q.length < MIN_CHARS) { adapter.setItems(emptyList()); return }
        job = scope.launch {
            // Every keystroke cancels the job during this delay, so only a query followed by a 350
            // ms pause reaches `Api.places`.
            delay(DEBOUNCE_MS)
            val result = try {
                // The position is read after the debounce, so the request uses the latest fix
                // rather than the one at keystroke time.
                val pos = position()
                Api.places(q, pos?.first, pos?.second)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Best-effort : la frappe continue sans propositions.
                emptyList()
            }
            // Une frappe plus récente a invalidé cette recherche.
            if (field.text.toString().trim() != q) return@launch
            adapter.setItems(result)
            // N'ouvre le dropdown que si le champ a encore le focus et que la vue
            // est attachée : la requête est async.
            if (result.isNotEmpty() && field.hasFocus() && field.windowToken != null) field.showDropDown()
        }
    }

    /**
     * Adapter à filtrage désactivé : l'AutoCompleteTextView ne doit pas
     * re-filtrer/ordonner ce qu'il reçoit.
     */
    private class SuggestionAdapter(ctx: Context) : ArrayAdapter<PlaceSuggestion>(
        ctx, android.R.layout.simple_list_item_2, android.R.id.text1,
    ) {
        /**
         * Volatile because `performFiltering` reads `items` on the filter worker thread while
         * `setItems` writes on the main thread.
         */
        @Volatile private var items: List<PlaceSuggestion> = emptyList()

        fun setItems(list: List<PlaceSuggestion>) { items = list; notifyDataSetChanged() }
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): PlaceSuggestion? = items.getOrNull(position)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView
                ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
            val s = items.getOrNull(position)
            v.findViewById<TextView>(android.R.id.text1)?.text = s?.name ?: ""
            v.findViewById<TextView>(android.R.id.text2)?.text =
                listOfNotNull(s?.detail, s?.distanceM?.let { Format.distanceM(it) }).joinToString(" · ")
            return v
        }

        /**
         * This filter returns the current items unchanged. `convertResultToString` decides which
         * text the field receives when a row is picked.
         */
        private val keepAll = object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults =
                FilterResults().apply { val now = items; values = now; count = now.size }
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) =
                notifyDataSetChanged()
            override fun convertResultToString(resultValue: Any?): CharSequence =
                (resultValue as? PlaceSuggestion)?.name ?: ""
        }

        override fun getFilter(): Filter = keepAll
    }
}
