/*
 * Debounces edits to a search field: each change cancels pending work on the handler and
 * schedules, 600 ms later, activity.discoverMostra with the trimmed text, unless it equals
 * activity.cercatoDiscover.
 */
package eu.taldevo.froway

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class DiscoverTextWatcher(
    private val handler: Handler,
    private val activity: MyWayActivity,
    private val layout: LinearLayout,
    private val util: List<MyWay.Post>,
    private val pl: MyWayActivity.Tavolozza
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Passing null clears every pending callback and message on this handler, not only earlier
        // searches.
        handler.removeCallbacksAndMessages(null)
        val lettere = (s?.toString() ?: "").trim()
        handler.postDelayed({
            // The comparison runs when the delay expires, against the value current at that
            // moment.
            if (lettere != activity.cercatoDiscover)
                activity.discoverMostra(layout, util, pl, lettere)
        }, 600)
    }
}
