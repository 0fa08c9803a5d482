/*
 * Forwards every scroll change of the view it is attached to into activity.handleScrollChange,
 * together with the feed state captured at construction. The loading flag and the Tocche holder
 * are Ref wrappers, and the view list and string set are mutable collections. Changes made through
 * them therefore persist across scroll events and are seen by whoever built the listener.
 */
package eu.taldevo.froway

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlin.jvm.internal.Ref

class MyWayScrollListener(
    private val activity: MyWayActivity,
    private val caricamento_in_corso: Ref.BooleanRef,
    private val toucheGiro: Ref.ObjectRef<MyWay.Tocche?>,
    private val progresso: ProgressBar,
    private val myway_cerca: String,
    private val myway_tra: String,
    private val riquadri: ArrayList<View>,
    private val riquadri_visti: HashSet<String>,
    private val myway_colonna: LinearLayout
) : View.OnScrollChangeListener {

    override fun onScrollChange(
        v: View,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        activity.handleScrollChange(
            caricamento_in_corso,
            toucheGiro,
            progresso,
            myway_cerca,
            myway_tra,
            riquadri,
            riquadri_visti,
            myway_colonna,
            v,
            scrollX,
            scrollY,
            oldScrollX,
            oldScrollY
        )
    }

}
