package com.sytaren.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pré-carrega o motor da {@code WebView} na thread principal para reduzir o custo
 * de arranque a frio. Corre no máximo uma vez por processo, salvo se falhar.
 */
final class AquecerWebView {

    private static final String TAG = "AquecerWebView";
    private static final AtomicBoolean feito = new AtomicBoolean(false);

    private AquecerWebView() {}

    static void agora(Context contexto) {
        // `compareAndSet` garante que apenas existe um aquecimento por processo.
        if (!feito.compareAndSet(false, true)) return;
        // Only the application context is captured, so the posted task never holds on to an
        // Activity.
        Context aplicacao = contexto.getApplicationContext();
        // Returns immediately, and the warm-up runs later on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Carrega o motor da WebView e o gestor de cookies sem criar uma vista.
                WebSettings.getDefaultUserAgent(aplicacao);
                CookieManager.getInstance();
            } catch (Throwable erro) {
                Log.w(TAG, "Falha ao aquecer a WebView", erro);
                // Permite uma tentativa posterior se o primeiro pedido falhar.
                feito.set(false);
            }
        });
    }
}
