/*
 * Queues replies typed into notifications and sends them one at a time from a foreground service,
 * through the site's page JavaScript. enviar packs each reply into an Intent with a random client
 * UUID and starts the service. onStartCommand goes foreground, queues the intent and calls
 * proxima. proxima moves the head of the queue into emCurso and tries the open page first; if that
 * fails it uses a hidden WebView that loads a dedicated page, runs scriptEnvio and gets the result
 * back through Ponte. Each outcome passes through concluir, which frees emCurso, cancels the
 * timer, destroys the hidden WebView, clears or replaces the notification and calls proxima again
 * until the queue is empty.
 */
package com.sytaren.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Envia as respostas dadas nas notificações num serviço de primeiro plano.
 *
 * A resposta segue pelo JavaScript da página. Com a página aberta,
 * reaproveita-se a WebView que já lá está; sem ela, abre-se uma de fundo que
 * carrega a página de envio, envia e é destruída. As respostas são tratadas
 * uma de cada vez, por ordem de chegada.
 */
public class RespostaNotifService extends Service {

    private static final String TAG = "SytaRenResposta";
    /** Notificação mostrada enquanto se envia. */
    private static final int ID_PRIMEIRO_PLANO = 1380275024;
    /**
     * Channel for the ongoing "sending" notification, created at minimum importance in
     * notificacaoEnvio.
     */
    private static final String CANAL_ENVIO = "sytaren_envio_resposta";

    /**
     * Intent extra keys: a queued reply is just its Intent, and proxima, scriptEnvio, falhar and
     * concluir read it back through these keys.
     */
    private static final String EXTRA_TEXTO = "texto";
    private static final String EXTRA_GRUPO_ID = "grupo_id";
    private static final String EXTRA_GRUPO_HASHID = "grupo_hashid";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_NOTIF_TAG = "notif_tag";
    private static final String EXTRA_CLIENT_UUID = "client_uuid";

    /** Tempo à espera da resposta da página aberta. */
    private static final long TEMPO_PAGINA_MS = 15000L;
    /** Limite de um envio pela WebView de fundo, a carga da página incluída. */
    private static final long TEMPO_FUNDO_MS = 45000L;

    /**
     * Host of the site, used by shouldOverrideUrlLoading to keep the hidden WebView inside the
     * site.
     */
    private static final String HOST = Uri.parse(BuildConfig.SITE_URL).getHost();
    /** Página carregada na WebView de fundo só para fazer o envio. */
    private static final String PAGINA_FUNDO = BuildConfig.SITE_URL + "/notificacoes/resposta-fundo";

    /**
     * Replies waiting in arrival order; the one being sent is held in emCurso, not here.
     */
    private final ArrayDeque<Intent> fila = new ArrayDeque<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reply being sent, or null when idle. While it is set, proxima does nothing, and concluir and
     * the page callback compare against it by identity so that late or repeated outcomes are
     * ignored.
     */
    private Intent emCurso;
    /**
     * Hidden WebView, present only during a fallback send; destruirFundo clears and destroys it.
     */
    private WebView fundo;
    /**
     * Timeout that fails the current fallback send after TEMPO_FUNDO_MS; concluir and onDestroy
     * remove it.
     */
    private Runnable limite;
    /** Último arranque entregue; parar só até ele não perde um arranque pedido depois. */
    private int ultimoArranque;

    /** Acrescenta à fila e arranca o serviço, ou avisa já da falha se não der. */
    static void enviar(Context contexto, String texto, String grupoId, String grupoHashid,
                       String url, int notifTag) {
        // The application context is used for both the intent and the failure notification, so the
        // caller's context is not kept.
        Context app = contexto.getApplicationContext();
        if (grupoHashid == null || grupoHashid.isEmpty()) {
            // Sem hashid do grupo não há envio possível.
            mostrarFalha(app, texto, url, notifTag);
            return;
        }

        // Each reply travels as its own intent, so duplicates of the same text are queued and sent
        // separately, each with its own UUID.
        Intent intencao = new Intent(app, RespostaNotifService.class)
                .putExtra(EXTRA_TEXTO, texto)
                .putExtra(EXTRA_GRUPO_ID, grupoId)
                .putExtra(EXTRA_GRUPO_HASHID, grupoHashid)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_NOTIF_TAG, notifTag)
                // Identificador único desta resposta.
                .putExtra(EXTRA_CLIENT_UUID, UUID.randomUUID().toString());
        // Starting a foreground service can throw when the system does not allow it; the reply is
        // then shown as failed right away instead of being lost.
        try {
            ContextCompat.startForegroundService(app, intencao);
        } catch (Exception e) {
            // O serviço não pôde arrancar: avisar já.
            Log.w(TAG, "Sem licença para o serviço de envio", e);
            mostrarFalha(app, texto, url, notifTag);
        }
    }

    @Override
    public int onStartCommand(Intent intencao, int flags, int idArranque) {
        ultimoArranque = idArranque;
        try {
            // On API 34+ the service is declared as a short service, which the system limits in
            // time and ends through onTimeout; older versions pass no type.
            ServiceCompat.startForeground(this, ID_PRIMEIRO_PLANO, notificacaoEnvio(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
                            : 0);
        } catch (Exception e) {
            Log.w(TAG, "startForeground falhou", e);
            // A reply that arrives when the service cannot go foreground is never queued and fails
            // at once. The service stops only if nothing is being sent, so a send already in
            // progress can still finish.
            if (intencao != null) falhar(intencao);
            if (emCurso == null) stopSelf(idArranque);
            return START_NOT_STICKY;
        }
        // A null intent is not queued, but proxima still runs, so an idle service stops.
        if (intencao != null) fila.add(intencao);
        proxima();
        return START_NOT_STICKY;
    }

    /**
     * Starts the next queued reply if none is in progress, or stops the service when the queue is
     * empty.
     */
    private void proxima() {
        if (emCurso != null) return;
        Intent proximo = fila.poll();
        if (proximo == null) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            // Stops only up to the last start id, so a start delivered after this call keeps the
            // service alive.
            stopSelf(ultimoArranque);
            return;
        }
        emCurso = proximo;
        // The open page is preferred; with no active instance, the reply goes straight to the
        // hidden WebView.
        WebAppInterface ai = WebAppInterface.obterInstanciaActiva();
        if (ai == null) {
            pelaWebViewDeFundo(proximo);
            return;
        }
        // The callback is posted to the main thread. A non-null response counts as sent, and null
        // falls back to the hidden WebView for the same intent, which is still emCurso.
        ai.tentarResponder(proximo.getStringExtra(EXTRA_GRUPO_HASHID),
                proximo.getStringExtra(EXTRA_GRUPO_ID),
                proximo.getStringExtra(EXTRA_TEXTO),
                proximo.getStringExtra(EXTRA_CLIENT_UUID),
                TEMPO_PAGINA_MS,
                resposta -> main.post(() -> {
                    if (emCurso != proximo) return; // já terminada
                    if (resposta != null) concluir(proximo, true);
                    else pelaWebViewDeFundo(proximo);
                }));
    }

    private void pelaWebViewDeFundo(Intent intencao) {
        // The timer is armed before the WebView exists, so a load that hangs, or a page that never
        // calls back, still ends as a failure after 45 s.
        limite = () -> concluir(intencao, false);
        main.postDelayed(limite, TEMPO_FUNDO_MS);
        try {
            fundo = new WebView(getApplicationContext());
        } catch (Throwable t) {
            // Sem WebView não se envia; a resposta fica na notificação de falha.
            Log.w(TAG, "Sem WebView para enviar", t);
            concluir(intencao, false);
            return;
        }
        WebSettings s = fundo.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The hidden page gets no mixed content and no file or content URIs; it only needs to run
        // the site's script.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Cookie acceptance is set on the process-wide CookieManager, which the hidden WebView
        // shares.
        CookieManager.getInstance().setAcceptCookie(true);

        // The bridge name must match the object that scriptEnvio calls back on.
        fundo.addJavascriptInterface(new Ponte(intencao), "SytarenRespostaFundo");
        fundo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks the load, so any navigation to a host other than the
                // site's host or sytaren.com stays put.
                String host = request.getUrl().getHost();
                return !(HOST.equals(host) || "sytaren.com".equals(host));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page other than the send page, such as a redirect elsewhere, ends
                // the reply as a failure instead of running the script.
                if (url == null || !url.startsWith(PAGINA_FUNDO)) {
                    concluir(intencao, false);  // i.e. acabar se não for de fundo
                    return;
                }
                // The script's return value is ignored; the outcome arrives later through
                // Ponte.resultado.
                view.evaluateJavascript(scriptEnvio(intencao), null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Errors on subresources are ignored; only a failed main document ends the send.
                if (request.isForMainFrame()) concluir(intencao, false);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {
                if (request.isForMainFrame()) concluir(intencao, false);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the system the crash was handled, so the app process is not
                // killed; concluir then destroys this WebView.
                concluir(intencao, false);
                return true;
            }
        });
        fundo.loadUrl(PAGINA_FUNDO);
    }

    /**
     * Builds a self-invoking script that calls responderNotificacao with the four extras, each
     * quoted with JSONObject.quote as a JS string literal. It calls at once if the API already
     * exists, otherwise it waits once for the ready event. The promise's value is coerced to a
     * boolean with !!, and a rejection reports false.
     */
    private static String scriptEnvio(Intent intencao) {
        return "(function(){function ir(){window.SytarenE2ee.responderNotificacao("
                + JSONObject.quote(intencao.getStringExtra(EXTRA_GRUPO_HASHID)) + ","
                + JSONObject.quote(intencao.getStringExtra(EXTRA_GRUPO_ID)) + ","
                + JSONObject.quote(intencao.getStringExtra(EXTRA_TEXTO)) + ","
                + JSONObject.quote(intencao.getStringExtra(EXTRA_CLIENT_UUID)) + ")"
                + ".then(function(ok){SytarenRespostaFundo.resultado(!!ok);})"
                + ".catch(function(){SytarenRespostaFundo.resultado(false);});}"
                + "if(window.SytarenE2ee&&window.SytarenE2ee.responderNotificacao)ir();"
                + "else window.addEventListener('sytaren-e2ee:ready',ir,{once:true});})();";
    }

    /** Fim de uma mensagem: uma falha não trava a fila. */
    private void concluir(Intent intencao, boolean ok) {
        if (emCurso != intencao) return; // terminada por outra via
        // Clearing emCurso first lets the proxima call at the end start the next reply.
        emCurso = null;
        if (limite != null) {
            main.removeCallbacks(limite);
            limite = null;
        }
        // This also runs when the send went through the open page; with no hidden WebView it does
        // nothing.
        destruirFundo();
        if (ok) {
            // On success, the original notification is removed by its tag; -1 means the reply
            // carried none.
            int notifTag = intencao.getIntExtra(EXTRA_NOTIF_TAG, -1);
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notifTag != -1 && nm != null) nm.cancel(notifTag);
        } else {
            falhar(intencao);
        }
        // The queue moves on whether the reply was sent or failed.
        proxima();
    }

    /**
     * Turns a queued intent into the user-facing failure notification, keeping the typed text.
     */
    private void falhar(Intent intencao) {
        mostrarFalha(this,
                intencao.getStringExtra(EXTRA_TEXTO),
                intencao.getStringExtra(EXTRA_URL),
                intencao.getIntExtra(EXTRA_NOTIF_TAG, -1));
    }

    private void destruirFundo() {
        WebView w = fundo;
        if (w == null) return;
        // The field is cleared before destroy, so a callback that re-enters sees no WebView.
        fundo = null;
        w.stopLoading();
        w.destroy();
    }

    /**
     * Called when the short-service time runs out. The reply in progress goes back to the head of
     * the queue so that failures are shown in arrival order, then every reply fails and the
     * service stops. A send result that arrives later is ignored because emCurso is already null.
     */
    @Override
    public void onTimeout(int startId) {
        if (emCurso != null) {
            fila.addFirst(emCurso); // a que estava em curso é a mais antiga
            emCurso = null;
        }
        Intent pendente;
        while ((pendente = fila.poll()) != null) falhar(pendente);
        // stopSelf() without an id stops the service even if later starts were delivered.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The hidden WebView, if still present after a timeout, is destroyed here.
        if (limite != null) main.removeCallbacks(limite);
        destruirFundo();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intencao) {
        return null;
    }

    /**
     * The channel is created on every start; creating a channel that already exists does not
     * duplicate it.
     */
    private Notification notificacaoEnvio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(CANAL_ENVIO,
                        "Envio de respostas", NotificationManager.IMPORTANCE_MIN));
            }
        }
        return new NotificationCompat.Builder(this, CANAL_ENVIO)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.colorAccent))
                .setContentTitle("A enviar a resposta...")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
    }

    /** Id da notificação de falha quando a resposta não traz o da notificação original. */
    private static final int ID_FALHA_BASE = 1380275025;

    /**
     * The failure uses the original notification's tag as its id, so it replaces that
     * notification, and as the PendingIntent request code, so each failure keeps its own target
     * URL. Replies without a tag all share ID_FALHA_BASE and replace each other.
     */
    private static void mostrarFalha(Context contexto, String texto, String url, int notifTag) {
        if (notifTag == -1) notifTag = ID_FALHA_BASE;
        Intent destino = new Intent(contexto, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With a URL, the activity can open the conversation so the user can resend.
        if (url != null) destino.putExtra("sytaren_target_url", url);

        Notification n = new NotificationCompat.Builder(contexto, "sytaren_default_v2")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(contexto.getColor(R.color.colorAccent))
                .setContentTitle("Resposta não enviada")
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        texto + "\n\nToca para abrir a conversa e enviar de novo."))
                .setContentIntent(PendingIntent.getActivity(contexto, notifTag, destino,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        NotificationManager nm =
                (NotificationManager) contexto.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(notifTag, n);
    }

    /** Ponte da página de fundo com o caminho de envio. */
    private final class Ponte {
        /**
         * Each bridge is bound to one intent, so concluir can ignore a result that belongs to an
         * earlier reply.
         */
        private final Intent intencao;

        Ponte(Intent intencao) {
            this.intencao = intencao;
        }

        @JavascriptInterface
        public void resultado(boolean ok) {
            // JavascriptInterface methods run off the main thread, so the result is posted to main
            // before it touches the queue state.
            main.post(() -> concluir(intencao, ok));
        }
    }
}
