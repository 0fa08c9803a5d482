package eu.taldevo.froway

import android.text.Editable
import android.text.TextWatcher

/** Osservatore di testo in una riga: a ogni battuta dà quel che c'è. */
class CampoTextWatcher(private val quando: (String) -> Unit) :
  TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
  /**
   * A null Editable gives "", so the callback always gets a non-null string.
   */
  override fun afterTextChanged(s: Editable?) = quando(s?.toString().orEmpty())
}
