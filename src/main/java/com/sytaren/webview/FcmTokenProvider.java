package com.sytaren.webview;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Obtém o token FCM — só uma tentativa, com timeout, e devolve o resultado (ou um
 * motivo) via callback.
 *
 * <p>O {@code Task.addOnCompleteListener} dispara tanto no sucesso como na falha, um
 * {@link Handler} garante um timeout mesmo que o SDK fique pendurado, e o resultado é
 * sempre devolvido uma única vez via {@link TokenCallback}.
 */
final class FcmTokenProvider {

  private static final String TAG = "FcmTokenProvider";

  /** Tempo máximo de espera pela Firebase. */
  private static final long TIMEOUT_MS = 20_000;

  interface TokenCallback {
    /**
     * @param token token FCM válido, ou {@code null} se a chamada falhou/expirou.
     * @param erro descrição curta do motivo do insucesso; {@code null} em sucesso.
     */
    void onToken(String token, String erro);
  }

  private FcmTokenProvider() {}

  /**
   * Pede o token actual à Firebase, com timeout, e entrega o resultado no callback.
   */
  static void fetchToken(TokenCallback callback) {
    AtomicBoolean respondido = new AtomicBoolean(false);
    // Both the timeout and the removal below use the main looper, so the timeout runs on the
    // main thread.
    Handler handler = new Handler(Looper.getMainLooper());
    try {
      // Timeout de segurança: se o SDK ficar pendurado, responde na mesma.
      handler.postDelayed(
          () -> {
            // Whichever of the timeout and the listener wins this swap calls back; the other
            // returns, so the callback runs once.
            if (respondido.compareAndSet(false, true)) {
              Log.w(TAG, "timeout — Firebase não respondeu em " + TIMEOUT_MS / 1000 + "s");
              callback.onToken(null, "timeout");
            }
          },
          TIMEOUT_MS);

      FirebaseMessaging.getInstance()
          .getToken()
          .addOnCompleteListener(
              task -> {
                if (!respondido.compareAndSet(false, true)) return;
                // This Handler is local and only holds the timeout, so clearing everything cancels
                // just that.
                handler.removeCallbacksAndMessages(null);
                if (task.isSuccessful()) {
                  callback.onToken(task.getResult(), null);
                } else {
                  Exception e = task.getException();
                  Log.w(TAG, "getToken falhou", e);
                  callback.onToken(null, e != null ? e.getMessage() : "desconhecido");
                }
              });
    } catch (Throwable t) {
      // Se o próprio Firebase não inicializou, não deixamos a excepção subir.
      Log.w(TAG, "Firebase não inicializado", t);
      // Responde já e cancela o timeout, para o callback correr uma só vez.
      if (!respondido.compareAndSet(false, true)) return;
      handler.removeCallbacksAndMessages(null);
      // Here the callback runs synchronously on the caller's thread.
      callback.onToken(null, t.getMessage());
    }
  }
}
