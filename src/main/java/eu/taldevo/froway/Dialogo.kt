/*
 * Every dialog built through this builder shows its list entries in the program's language and
 * hands its finished window to Lingua. The three list setters translate the entries the same way
 * before the platform builder sees them. create is the hook for the window, because the platform
 * builder's show() also goes through create().
 */
package eu.taldevo.froway

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * AlertDialog.Builder con la lingua del programma dentro: le voci delle liste
 * passano da Lingua e la finestra creata viene affidata a Lingua.guarda.
 */
class Dialogo(c: Context, tema: Int = 0) : AlertDialog.Builder(c, tema) {
    /**
     * The dialog exists only after super.create(), so Lingua.guarda gets its decor view here; a
     * null window is passed on as null.
     */
    override fun create(): AlertDialog {
        return super.create().also { Lingua.guarda(it.window?.decorView) }
    }

    /**
     * Each entry is translated on its own, and it keeps its original text where Lingua.traduci
     * gives null, so the array keeps its length and the indexes sent to listener still match the
     * caller's entries; a null array stays null.
     */
    override fun setItems(
        items: Array<CharSequence>?,
        listener: DialogInterface.OnClickListener?,
    ): AlertDialog.Builder =
        super.setItems(
            items?.map { Lingua.traduci(it) ?: it }?.toTypedArray(), listener
        )

    override fun setMultiChoiceItems(
        items: Array<CharSequence>?,
        checked: BooleanArray?,
        listener: DialogInterface.OnMultiChoiceClickListener?,
    ): AlertDialog.Builder =
        super.setMultiChoiceItems(
            items?.map { Lingua.traduci(it) ?: it }?.toTypedArray(), checked, listener
        )

    /**
     * checked is passed unchanged; this is correct because translation never reorders or drops
     * entries.
     */
    override fun setSingleChoiceItems(
        items: Array<CharSequence>?,
        checked: Int,
        listener: DialogInterface.OnClickListener?,
    ): AlertDialog.Builder =
        super.setSingleChoiceItems(
            items?.map { Lingua.traduci(it) ?: it }?.toTypedArray(), checked, listener
        )
}
