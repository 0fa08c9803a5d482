/*
 * Bridges a Transformer export to a waiting thread: each outcome counts the latch down once, and
 * on failure the exception is stored first.
 */
package eu.taldevo.froway

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

/** Sblocca il latch al primo esito del Transformer; in caso di errore
 *  lo conserva. */
class TransformerListener(
  private val fine: CountDownLatch,
  private val errore: Ref.ObjectRef<Exception?>,
) : Transformer.Listener {
  override fun onCompleted(composition: Composition, result: ExportResult) {
    fine.countDown()
  }
  override fun onError(
    composition: Composition,
    result: ExportResult,
    exception: ExportException,
  ) {
    // Store the error before counting down so the waiting thread can read it once it is released.
    errore.element = exception
    fine.countDown()
  }
}
