/*
 * Robolectric tests of SytaRenMessagingService: push builds a RemoteMessage from key/value pairs,
 * hands it to onMessageReceived and idles the main looper. Tests then inspect the posted
 * notifications, the intents wrapped in their PendingIntents, the start request for
 * ToqueChamadaService, or the page bridge and its evaluated JavaScript. antes resets static state
 * left by earlier tests in the same JVM: the active bridge instance, the ringtone and
 * ToqueChamadaService.idActivo. Call tests go through tocar, which starts the ring service from
 * the intent the push requested, as the system would. The last group checks rules: the auto-accept
 * URL, one notification per conversation, and ending another call leaving the ringing one alone.
 */
package com.sytaren.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sytaren.stubs.Arranque;
import com.sytaren.stubs.ServidorSite;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SytaRenMessagingServiceTest {

    private static ServidorSite servidor;
    private Application app;
    private NotificationManager nm;
    private SytaRenMessagingService servico;

    @BeforeClass
    public static void anfitriao() throws IOException {
        servidor = Arranque.preparar();
    }

    @Before
    public void antes() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // A fresh service per test, created but not started, so its message and token callbacks
        // can be called directly.
        servico = Robolectric.buildService(SytaRenMessagingService.class).create().get();
        // A ponte e o toque de testes anteriores não contam aqui.
        ReflectionHelpers.setStaticField(WebAppInterface.class, "instanciaActiva", null);
        ToqueChamada.parar();
        ToqueChamadaService.idActivo = -1;
    }

    private void push(String... dados) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x@fcm.googleapis.com");
        // Arguments alternate key then value: push("tipo", "mensagem", "notif_id", "n1") adds
        // tipo=mensagem and notif_id=n1; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < dados.length; i += 2) b.addData(dados[i], dados[i + 1]);
        servico.onMessageReceived(b.build());
        // Lets work the service posted to the main thread finish before the test reads
        // notifications or the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent dentro(PendingIntent pi) {
        // Returns the Intent a PendingIntent wraps, so targets and extras can be checked without
        // firing it.
        return shadowOf(pi).getSavedIntent();
    }

    /** Arranca o serviço do toque como o sistema, com o intent que o push pediu. */
    private Notification tocar() {
        // Takes the next start request recorded on the application; the calls that follow fail if
        // the push asked for no service.
        Intent pedido = shadowOf(app).getNextStartedService();
        assertEquals(ToqueChamadaService.class.getName(), pedido.getComponent().getClassName());
        // Delivers onStartCommand with flags 0 and start id 1 and expects the ringtone to be
        // playing; returns the foreground notification the service posted.
        ToqueChamadaService s = Robolectric.buildService(ToqueChamadaService.class, pedido)
                .create().startCommand(0, 1).get();
        assertTrue(ToqueChamada.aTocar());
        return shadowOf(s).getLastForegroundNotification();
    }

    private static WebView webView(MainActivity m) {
        return (WebView) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pushDeMensagemMostraAPreVisualizacaoComAsAccoes() throws Exception {
        Arranque.entrar();
        // The stored message, not the push's "Nova mensagem", becomes the preview; the asserted
        // text shows the asterisks around "Relatório" removed.
        servidor.guardarMensagem("hm1", "m1", new JSONObject().put("tipo", "ficheiro")
                .put("corpo", "*Relatório* anual").put("nome_ficheiro", "rel.pdf"));
        String url = BuildConfig.SITE_URL + "/thok/hm1";
        push("tipo", "mensagem", "notif_id", "n1", "thok_id", "71", "thok_hashid", "hm1",
                "mensagem_id", "m1", "remetente", "Ana", "tipo_mensagem", "ficheiro",
                "corpo", "Nova mensagem", "url", url);

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("sytaren_default_v2", n.getChannelId());
        // The title is the sender name with a prefix that depends on the message type "ficheiro".
        assertEquals("\uD83D\uDCC4 Ana", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Relatório anual", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        // Tapping the notification opens MainActivity with the push url in sytaren_target_url.
        Intent abrir = dentro(n.contentIntent);
        assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
        assertEquals(url, abrir.getStringExtra("sytaren_target_url"));

        // The first action marks read and carries notif_id "n1" and thok_id "71" as the group.
        Intent lida = dentro(n.actions[0].actionIntent);
        assertEquals(NotifActionReceiver.ACTION_MARK_READ, lida.getAction());
        assertEquals("n1", lida.getStringExtra(NotifActionReceiver.EXTRA_NOTIF_ID));
        assertEquals("71", lida.getStringExtra(NotifActionReceiver.EXTRA_GRUPO_ID));
        int tag = lida.getIntExtra(NotifActionReceiver.EXTRA_NOTIF_TAG, -1);
        // Its tag extra is the id the notification was posted under, so the receiver can cancel
        // that exact notification.
        assertSame(n, shadowOf(nm).getNotification(tag));

        Notification.Action responder = n.actions[1];
        assertEquals(NotifActionReceiver.KEY_REPLY_TEXT, responder.getRemoteInputs()[0].getResultKey());
        // The reply PendingIntent must be mutable, since the system fills in the typed text under
        // KEY_REPLY_TEXT.
        assertTrue((shadowOf(responder.actionIntent).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        Intent resposta = dentro(responder.actionIntent);
        assertEquals(NotifActionReceiver.ACTION_REPLY, resposta.getAction());
        assertEquals("71", resposta.getStringExtra(NotifActionReceiver.EXTRA_GRUPO_ID));
        assertEquals("hm1", resposta.getStringExtra(NotifActionReceiver.EXTRA_GRUPO_HASHID));
        assertEquals(url, resposta.getStringExtra(NotifActionReceiver.EXTRA_URL));
        // The reply carries the same tag, -2 being only the missing-extra default, which would
        // fail the compare.
        assertEquals(tag, resposta.getIntExtra(NotifActionReceiver.EXTRA_NOTIF_TAG, -2));
    }

    @Test
    public void pushDeChamadaTocaAtenderAbreAPaginaEOFimCalaOToque() {
        push("tipo", "chamada", "chamada_id", "501", "thok_hashid", "hc1", "origem_nome", "Rui",
                "origem_id", "9", "destino_nome", "Grupo", "audio", "1");
        Notification n = tocar();
        // The ring service's foreground notification is a call with a full-screen intent to
        // IncomingCallActivity.
        assertEquals(Notification.CATEGORY_CALL, n.category);
        Intent ecra = dentro(n.fullScreenIntent);
        assertEquals(IncomingCallActivity.class.getName(), ecra.getComponent().getClassName());
        // O telemóvel está bloqueado, como quase sempre quando uma chamada chega.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        IncomingCallActivity chamada = Robolectric.buildActivity(IncomingCallActivity.class, ecra)
                .setup().get();
        // With audio "1" the call screen reads "Chamada de voz".
        assertEquals("Chamada de voz", ((TextView) chamada.findViewById(R.id.tvCorpo)).getText().toString());

        chamada.findViewById(R.id.btnAceitar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent aberta = shadowOf(chamada).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), aberta.getComponent().getClassName());
        // Accepting opens MainActivity at the thread URL with atender=1 appended and stops the
        // ringtone.
        assertEquals(BuildConfig.SITE_URL + "/thok/hc1?atender=1",
                aberta.getStringExtra("sytaren_target_url"));
        assertFalse(ToqueChamada.aTocar());

        // Uma segunda chamada termina do outro lado antes de ser atendida.
        push("tipo", "chamada", "chamada_id", "502", "thok_hashid", "hc1", "audio", "0");
        tocar();
        assertNotNull(shadowOf(nm).getNotification(502));
        push("tipo", "chamada_terminada", "chamada_id", "502");
        assertFalse(ToqueChamada.aTocar());
        assertNull(shadowOf(nm).getNotification(502));
    }

    @Test
    public void tokenNovoChegaAPagina() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new token must reach the open page, read back through the bridge's getFCMToken.
        servico.onNewToken("token-novo");
        WebAppInterface ponte = (WebAppInterface) shadowOf(webView(m)).getJavascriptInterface("AndroidBridge");
        assertEquals("token-novo", ponte.getFCMToken());
    }

    @Test
    public void outroPushChegaAPaginaAberta() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        push("tipo", "leitura", "thok_hashid", "hn1");
        // Pushes of other types are forwarded to the open page as a __sytarenNovidadePush call
        // with the push fields as a JavaScript object.
        assertTrue(shadowOf(webView(m)).getLastEvaluatedJavascript()
                .contains("__sytarenNovidadePush({thok_hashid:\"hn1\",tipo:\"leitura\"})"));
    }

    // ── regras ────────────────────────────────────────────────────────────────

    @Test
    public void urlComAutoAceitarMantemAQuery() {
        // An existing query is kept and atender=1 is joined with "&"; a null URL gives null.
        assertEquals("https://s/thok/a?x=1&atender=1",
                SytaRenMessagingService.urlComAutoAceitar("https://s/thok/a?x=1"));
        assertNull(SytaRenMessagingService.urlComAutoAceitar(null));
    }

    @Test
    public void semEnvelopeFicaOCorpoDoPushNumaNotificacaoPorConversa() {
        // Two pushes for thread hm2 with no stored message: the second replaces the first in the
        // same notification rather than adding one.
        push("tipo", "mensagem", "thok_hashid", "hm2", "mensagem_id", "m2", "tipo_mensagem", "texto",
                "corpo", "primeira");
        push("tipo", "mensagem", "thok_hashid", "hm2", "mensagem_id", "m3", "tipo_mensagem", "texto",
                "corpo", "_segunda_");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Without a remetente the title is "SytaRen", and the text is the push corpo with the
        // underscores removed, "_segunda_" becoming "segunda".
        assertEquals("SytaRen", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("segunda", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void fimDeOutraChamadaNaoCalaAQueToca() {
        // A call push carrying only chamada_id "x" requests no ring service.
        push("tipo", "chamada", "chamada_id", "x");
        assertNull(shadowOf(app).getNextStartedService());
        push("tipo", "chamada", "chamada_id", "503", "thok_hashid", "hc3", "audio", "1");
        tocar();
        // Ending call 504 while 503 rings must leave both the ringtone and notification 503 in
        // place.
        push("tipo", "chamada_terminada", "chamada_id", "504");
        assertTrue(ToqueChamada.aTocar());
        assertNotNull(shadowOf(nm).getNotification(503));
    }
}
