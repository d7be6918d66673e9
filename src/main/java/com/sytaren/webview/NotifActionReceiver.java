/*
 * Handles notification action broadcasts, choosing the handler by the action string and ignoring
 * unknown actions. Mark-read and reject-call send POSTs to BASE_URL on a new thread, while a reply
 * passes the typed text to RespostaNotifService. Each POST path reads the CookieManager cookies
 * for BASE_URL on the receiving thread and hands them to openPost. openPost also derives an
 * X-XSRF-TOKEN header from the XSRF-TOKEN cookie. Both network paths call goAsync, so the
 * broadcast stays pending until the worker thread calls finish. A rejection is tried up to twice
 * and shows a toast if neither attempt got a 2xx reply, while mark-read only logs the status.
 */
package com.sytaren.webview;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.app.RemoteInput;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * BroadcastReceiver dos botões de acção das notificações:
 *
 * - {@link #ACTION_MARK_READ}: POST /notificacoes/{id}/lida.
 * - {@link #ACTION_REPLY}: envia a resposta inline para o grupo de origem.
 * - {@link #ACTION_REJECT_CALL}: POST /thok/{hashid}/chamadas/{id}/rejeitar.
 *
 * Usa o cookie de sessão do CookieManager.
 */
public class NotifActionReceiver extends BroadcastReceiver {

    private static final String TAG = "SytaRenNotifAction";

    /**
     * These action strings must match the actions set on the intents that target this receiver.
     * IncomingCallActivity uses ACTION_REJECT_CALL.
     */
    static final String ACTION_MARK_READ = "com.sytaren.webview.ACTION_MARK_NOTIF_READ";
    static final String ACTION_REPLY = "com.sytaren.webview.ACTION_REPLY_NOTIF";
    static final String ACTION_REJECT_CALL = "com.sytaren.webview.ACTION_REJECT_CALL";
    static final String EXTRA_CHAMADA_ID = "chamada_id";
    static final String EXTRA_THOK_HASHID = "thok_hashid";
    static final String KEY_REPLY_TEXT = "reply_text";

    static final String EXTRA_NOTIF_ID = "notif_id";
    static final String EXTRA_NOTIF_TAG = "notif_tag";
    static final String EXTRA_GRUPO_ID = "grupo_id";
    static final String EXTRA_GRUPO_HASHID = "grupo_hashid";
    static final String EXTRA_URL = "url";

    /** Número de tentativas de rejeição e o intervalo entre elas. */
    private static final long REJEITAR_RETRY_ATRASO_MS = 1500L;
    /**
     * With 2 tries there is at most one 1.5 s pause. In the worst case that is about 2 × (8 s
     * connect + 8 s read) + 1.5 s before finish.
     */
    private static final int REJEITAR_TENTATIVAS = 2;

    /**
     * Used both as the prefix of every request URL and as the key for looking up cookies.
     */
    static final String BASE_URL = BuildConfig.SITE_URL;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MARK_READ.equals(action)) {
            handleMarkRead(context, intent);
        } else if (ACTION_REPLY.equals(action)) {
            handleReply(context, intent);
        } else if (ACTION_REJECT_CALL.equals(action)) {
            handleRejectCall(context, intent);
        }
    }

    private void handleRejectCall(Context context, Intent intent) {
        String chamadaId = intent.getStringExtra(EXTRA_CHAMADA_ID);
        String thokHashid = intent.getStringExtra(EXTRA_THOK_HASHID);
        // Ringing and the notification are stopped before the ids are checked, so the call goes
        // silent even when no request can be sent.
        ToqueChamadaService.pararECancelar(context, intent.getIntExtra(EXTRA_NOTIF_TAG, -1));
        if (chamadaId == null || chamadaId.isEmpty() || thokHashid == null || thokHashid.isEmpty()) {
            return;
        }
        // goAsync mantém o receptor vivo durante o pedido; se falhar, um toast avisa.
        final BroadcastReceiver.PendingResult pending = goAsync();
        // The cookies are read here, on the receiving thread, and only the resulting string is
        // passed to the worker thread.
        final String cookies = CookieManager.getInstance().getCookie(BASE_URL);
        // The application context is captured for the failure toast, which is posted to the main
        // looper later from the worker thread.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            boolean ok = false;
            try {
                // The loop stops at the first 2xx reply. A non-2xx code or an IOException leaves
                // ok false. For example, an attempt that gets 500 waits 1500 ms, and a following
                // 204 sets ok to true.
                for (int tentativa = 1; tentativa <= REJEITAR_TENTATIVAS && !ok; tentativa++) {
                    try {
                        String url = BASE_URL + "/thok/" + thokHashid
                                + "/chamadas/" + chamadaId + "/rejeitar";
                        HttpURLConnection conn = openPost(new URL(url), cookies, null);
                        int code = conn.getResponseCode();
                        Log.d(TAG, "rejeitarChamada HTTP " + code + " (tentativa " + tentativa + ")");
                        conn.disconnect();
                        ok = code >= 200 && code < 300;
                    } catch (IOException e) {
                        Log.w(TAG, "Falha ao rejeitar chamada via notificação (tentativa " + tentativa + ")", e);
                    }
                    // There is no pause after the last attempt, so the toast and finish follow at
                    // once.
                    if (!ok && tentativa < REJEITAR_TENTATIVAS) {
                        try {
                            Thread.sleep(REJEITAR_RETRY_ATRASO_MS);
                        } catch (InterruptedException ignorado) { }
                    }
                }
            } finally {
                if (!ok) {
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(app,
                                    "Não foi possível recusar a chamada. Abre a app se ela ainda estiver a tocar.",
                                    Toast.LENGTH_LONG).show());
                }
                // This sits in finally so the pending broadcast is finished once whatever the
                // attempts did.
                pending.finish();
            }
        }).start();
    }

    private void handleMarkRead(Context context, Intent intent) {
        String notifId = intent.getStringExtra(EXTRA_NOTIF_ID);
        String grupoId = intent.getStringExtra(EXTRA_GRUPO_ID);
        int tag = intent.getIntExtra(EXTRA_NOTIF_TAG, -1);
        // A notificação sai já, antes do pedido.
        cancelNotification(context, tag);
        if (notifId == null || notifId.isEmpty()) {
            return;
        }
        // goAsync: o PendingResult mantém o receptor vivo até ao finish().
        final PendingResult pending = goAsync();
        final String cookies = CookieManager.getInstance().getCookie(BASE_URL);
        new Thread(() -> {
            try {
                // The group id is placed into the JSON without quotes, so "42" becomes
                // {"thok_id":42}. A null or empty id sends no body.
                String body = (grupoId != null && !grupoId.isEmpty())
                        ? "{\"thok_id\":" + grupoId + "}"
                        : null;
                // This request is tried only once, and a failure is only logged.
                URL url = new URL(BASE_URL + "/notificacoes/" + notifId + "/lida");
                HttpURLConnection conn = openPost(url, cookies, body);
                int code = conn.getResponseCode();
                Log.d(TAG, "marcarLida HTTP " + code);
                conn.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "Falha ao marcar notificação como lida", e);
            } finally {
                pending.finish();
            }
        }).start();
    }

    private void handleReply(Context context, Intent intent) {
        // getResultsFromIntent returns null when the intent carries no remote-input results. Blank
        // or whitespace-only text is ignored as well, and the sent message is trimmed.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results == null) {
            return;
        }
        CharSequence text = results.getCharSequence(KEY_REPLY_TEXT);
        if (text == null || text.toString().trim().isEmpty()) {
            return;
        }
        String mensagem = text.toString().trim();
        String grupoId = intent.getStringExtra(EXTRA_GRUPO_ID);
        String grupoHashid = intent.getStringExtra(EXTRA_GRUPO_HASHID);
        String url = intent.getStringExtra(EXTRA_URL);
        int tag = intent.getIntExtra(EXTRA_NOTIF_TAG, -1);

        // Only the group id is required. The hashid, URL and tag are passed on as they are, and
        // this path does not cancel the notification itself.
        if (grupoId == null || grupoId.isEmpty()) {
            return;
        }
        // O envio é feito pelo RespostaNotifService.
        RespostaNotifService.enviar(context, mensagem, grupoId, grupoHashid, url, tag);
    }

    private void cancelNotification(Context context, int tag) {
        // -1 is the default used when the tag extra is missing, so nothing is cancelled. Otherwise
        // the tag is used as the notification id.
        if (tag == -1) {
            return;
        }
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(tag);
        }
    }

    /**
     * Sets the headers and writes the body, or an empty body when it is null, then returns the
     * connection. The caller triggers the request by reading the response code and must disconnect
     * it.
     */
    private HttpURLConnection openPost(URL url, String cookies, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        // When cookies are null or empty, neither a Cookie nor an X-XSRF-TOKEN header is sent.
        if (cookies != null && !cookies.isEmpty()) {
            conn.setRequestProperty("Cookie", cookies);
            String xsrf = tokenXsrf(cookies);
            if (xsrf != null) {
                conn.setRequestProperty("X-XSRF-TOKEN", xsrf);
            }
        }
        // Output is enabled even without a body, and closing the empty stream still sends the POST
        // with an empty body.
        conn.setDoOutput(true);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Content-Length is taken from the UTF-8 byte count, not the character count.
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
        } else {
            conn.getOutputStream().close();
        }
        return conn;
    }

    /** Valor do cookie XSRF-TOKEN, para o cabeçalho X-XSRF-TOKEN. */
    private static String tokenXsrf(String cookies) {
        // Returns the URL-decoded value of the first XSRF-TOKEN cookie. For example, "a=1;
        // XSRF-TOKEN=abc%3D" yields "abc=". It returns null when the cookie is missing or cannot
        // be decoded, and then openPost leaves the header out.
        for (String parte : cookies.split(";")) {
            String trimmed = parte.trim();
            if (trimmed.startsWith("XSRF-TOKEN=")) {
                try {
                    return URLDecoder.decode(trimmed.substring("XSRF-TOKEN=".length()), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
