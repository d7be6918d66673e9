/*
 * Tests replies typed into a notification. A reply broadcast goes to NotifActionReceiver, which
 * starts RespostaNotifService. The service sends the text through the open page when
 * WebAppInterface has an active instance, and otherwise through its own background WebView loading
 * /notificacoes/resposta-fundo. Success cancels the notification, and failure replaces it with a
 * "Resposta não enviada" notice. The service's private fields and bridge are reached by reflection
 * to simulate page events.
 */
package com.sytaren.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static com.sytaren.webview.NotifActionReceiver.*;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import com.sytaren.stubs.Arranque;
import java.io.IOException;
import java.util.regex.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class RespostaTest {

    @BeforeClass public static void anfitriao() throws IOException { Arranque.preparar(); }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Reads the title of the notification currently posted under that id.
     */
    private String titulo(int id) { return shadowOf(nm).getNotification(id).extras.getString(Notification.EXTRA_TITLE); }

    // A resposta escrita na notificação, entregue ao receptor.
    private Intent escrever(int tag, String texto, String hashid) {
        nm.notify(tag, new NotificationCompat.Builder(app, "sytaren_default_v2")
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("Ana").build());
        Intent resposta = new Intent(app, NotifActionReceiver.class)
                .setAction(ACTION_REPLY)
                .putExtra(EXTRA_GRUPO_ID, "77")
                .putExtra(EXTRA_GRUPO_HASHID, hashid)
                .putExtra(EXTRA_NOTIF_TAG, tag);
        Bundle escrito = new Bundle();
        // The text is padded with spaces, so a text of only spaces counts as blank after trimming.
        escrito.putCharSequence(KEY_REPLY_TEXT, " " + texto + " ");
        RemoteInput.addResultsToIntent(new RemoteInput[] {
                new RemoteInput.Builder(KEY_REPLY_TEXT).build()}, resposta, escrito);
        app.sendBroadcast(resposta);
        idle();
        return shadowOf(app).getNextStartedService();
    }

    private RespostaNotifService responder(int tag, String texto) {
        // The service is started with start id 1.
        return Robolectric.buildService(RespostaNotifService.class, escrever(tag, texto, "hx77"))
                .create().startCommand(0, 1).get();
    }

    @Test
    public void respostaPelaPaginaAberta() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView wv = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        WebAppInterface ponte = (WebAppInterface) shadowOf(wv).getJavascriptInterface("AndroidBridge");

        RespostaNotifService s = responder(501, "Até já");
        idle();
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        // With a page open, the reply is handed to the page's responderNotificacao with the
        // hashid, the group id and the text.
        assertTrue(js.contains("responderNotificacao(\"hx77\",\"77\",\"Até já\","));
        Matcher m = Pattern.compile("onDecryptResult\\(\"([^\"]+)\"").matcher(js);
        assertTrue(m.find());
        // Answering the request with "1" counts as sent: the notification is cancelled and the
        // service stops itself.
        ponte.onDecryptResult(m.group(1), "1");   // a página enviou
        idle();
        assertNull(shadowOf(nm).getNotification(501));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void semPaginaPelaWebViewDeFundoEFalha() {
        // Nenhuma página aberta.
        setStaticField(WebAppInterface.class, "instanciaActiva", null);
        String pagina = BuildConfig.SITE_URL + "/notificacoes/resposta-fundo";

        RespostaNotifService s = responder(502, "Olá");
        // Reads the service's private background WebView by reflection.
        WebView fundo = getField(s, "fundo");
        assertEquals(pagina, shadowOf(fundo).getLastLoadedUrl());
        // The load is simulated as finished at the expected URL, which makes the service inject
        // the reply text.
        shadowOf(fundo).getWebViewClient().onPageFinished(fundo, pagina);
        assertTrue(shadowOf(fundo).getLastEvaluatedJavascript().contains("\"Olá\""));
        Object ponte = shadowOf(fundo).getJavascriptInterface("SytarenRespostaFundo");
        // Calls the private bridge method resultado(true), as the background page does after
        // sending.
        callInstanceMethod(ponte, "resultado", ClassParameter.from(boolean.class, true));
        idle();
        assertNull(shadowOf(nm).getNotification(502));

        // Sessão caída: a página de fundo redirige e a resposta falha.
        s = responder(503, "Falhou");
        fundo = getField(s, "fundo");
        // Finishing on /entrar instead of the reply page makes the reply fail; the notice reuses
        // the id and the sytaren_default_v2 channel.
        shadowOf(fundo).getWebViewClient().onPageFinished(fundo, BuildConfig.SITE_URL + "/entrar");
        idle();
        assertEquals("Resposta não enviada", titulo(503));
        assertEquals("sytaren_default_v2", shadowOf(nm).getNotification(503).getChannelId());
    }

    @Test
    public void novaRespostaAoAcabarAAnteriorNaoSePerde() {
        setStaticField(WebAppInterface.class, "instanciaActiva", null);
        RespostaNotifService s = responder(506, "Primeira");
        // A segunda já foi pedida ao sistema (arranque 2), mas o seu onStartCommand ainda não chegou.
        Intent segunda = escrever(507, "Segunda", "hx77");
        WebView fundo = getField(s, "fundo");
        callInstanceMethod(shadowOf(fundo).getJavascriptInterface("SytarenRespostaFundo"), "resultado",
                ClassParameter.from(boolean.class, true));
        idle();
        // A paragem fica limitada ao arranque 1: o sistema não pára o serviço com o 2 pendente.
        assertEquals(1, shadowOf(s).getStopSelfId());
        // Once start id 2 is delivered, the service makes a new background WebView and loads the
        // reply page again.
        s.onStartCommand(segunda, 0, 2);
        fundo = getField(s, "fundo");
        assertEquals(BuildConfig.SITE_URL + "/notificacoes/resposta-fundo",
                shadowOf(fundo).getLastLoadedUrl());
    }

    @Test
    public void respostaEmBrancoOuSemConversa() {
        // Em branco: nada se envia e a notificação fica.
        assertNull(escrever(504, "  ", "hx77"));
        assertEquals("Ana", titulo(504));
        // Sem hashid da conversa: nenhum envio, o aviso de falha logo.
        assertNull(escrever(505, "Oi", null));
        assertEquals("Resposta não enviada", titulo(505));
    }
}
