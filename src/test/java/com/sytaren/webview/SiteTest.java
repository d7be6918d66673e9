/*
 * Robolectric tests of the app's native calls to the site, run against the local ServidorSite that
 * Arranque.preparar starts once for the class. Each test opens a session with Arranque.entrar, or
 * clears the cookies to have none, and prepares state on the server. It then triggers the app
 * path: a broadcast, a click on the incoming-call screen, or a direct call to
 * AnexoNotificacao.obter. Finally it polls with esperar until the server's records or a toast show
 * the effect. The server and its records outlive each test, so request counters are read before
 * acting and compared as differences.
 */
package com.sytaren.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.sytaren.stubs.Arranque;
import com.sytaren.stubs.ServidorSite;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** As chamadas nativas ao site (issue 5): marcar lida, rejeitar chamada, envelope da pré-visualização. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

    private static ServidorSite servidor;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void anfitriao() throws IOException {
        servidor = Arranque.preparar();
    }

    /** Espera (com limite) que a condição se cumpra, correndo o looper principal. */
    private static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // Polls at most 200 rounds with 50 ms sleeps, about 10 seconds, and idles the main looper
        // each round so callbacks posted after background work get run; it stops early once the
        // condition holds.
        for (int i = 0; i < 200 && !condicao.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle, then the check: if the condition never held, the test fails here instead
        // of hanging.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condicao.getAsBoolean());
    }

    @Test
    public void marcarLidaPelaAccaoDaNotificacao() throws Exception {
        Arranque.entrar();
        servidor.registarNotificacao("n501");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 501 so the test can check that marking it read removes it; the tag
        // extra sent below uses the same number.
        nm.notify(501, new NotificationCompat.Builder(app, "mensagens")
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("Ana").build());

        // Sends the same broadcast the notification's mark-read action carries: notif id "n501",
        // tag 501 and group "77".
        app.sendBroadcast(new Intent(app, NotifActionReceiver.class)
                .setAction(NotifActionReceiver.ACTION_MARK_READ)
                .putExtra(NotifActionReceiver.EXTRA_NOTIF_ID, "n501")
                .putExtra(NotifActionReceiver.EXTRA_NOTIF_TAG, 501)
                .putExtra(NotifActionReceiver.EXTRA_GRUPO_ID, "77"));
        esperar(() -> servidor.lidas().containsKey("n501"));

        // The server records the group as a number, so the string extra "77" must arrive as 77L.
        assertEquals(Long.valueOf(77), servidor.lidas().get("n501"));
        // Marking read also cancels notification 501, leaving the tray empty.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** Abre o ecrã da chamada recebida e carrega em rejeitar. */
    private IncomingCallActivity rejeitar(String hashid, String chamadaId) {
        // Ecrã bloqueado, como quando a chamada chega (o Robolectric não aceita o callback null com ele desbloqueado).
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // The tag is the numeric form of chamadaId, e.g. "502" gives 502, so chamadaId must be
        // digits or parseInt throws.
        Intent intent = new Intent(app, IncomingCallActivity.class)
                .putExtra(IncomingCallActivity.EXTRA_CHAMADA_ID, chamadaId)
                .putExtra(IncomingCallActivity.EXTRA_THOK_HASHID, hashid)
                .putExtra(IncomingCallActivity.EXTRA_NOTIF_TAG, Integer.parseInt(chamadaId));
        IncomingCallActivity activity =
                Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        // The click only starts the reject request; callers wait for its effect with esperar.
        activity.findViewById(R.id.btnRejeitar).performClick();
        return activity;
    }

    @Test
    public void rejeitarNoEcraDaChamada() throws Exception {
        Arranque.entrar();
        servidor.registarChamada("hx502", "502");

        IncomingCallActivity activity = rejeitar("hx502", "502");
        // The server records a rejection as "hashid/chamadaId", here "hx502/502".
        esperar(() -> servidor.rejeitadas().contains("hx502/502"));

        assertTrue(activity.isFinishing());
        // A successful reject closes the screen and shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejeitarRecusadoTentaDuasVezesEAvisa() throws Exception {
        Arranque.entrar();
        // Read before acting because the counter is shared with earlier tests.
        int antes = servidor.pedidosRejeitar();

        rejeitar("hx503", "503"); // chamada desconhecida: 404
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);

        // One click costs exactly two requests: a refused reject is tried once more before the
        // warning toast appears.
        assertEquals(antes + 2, servidor.pedidosRejeitar());
        assertFalse(servidor.rejeitadas().contains("hx503/503"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("recusar a chamada"));
    }

    @Test
    public void envelopeEmClaroDaAPrevisualizacao() throws Exception {
        Arranque.entrar();
        // Stores an unencrypted text message for thread hx504, message 504, for obter to fetch
        // with the open session.
        servidor.guardarMensagem("hx504", "504", new JSONObject()
                .put("tipo", "texto").put("corpo", "Olá, tudo bem?").put("criptografada", false));

        AnexoNotificacao.Resultado r =
                AnexoNotificacao.obter(app, "hx504", "504", "504", null, "texto", 1000);

        // The stored body becomes the preview text, and no icon is set when there is text.
        assertEquals("Olá, tudo bem?", r.texto);
        assertNull(r.icone);
    }

    @Test
    public void semSessaoNaoHaPedidoEFicaOIconeDoTipo() {
        // Removing every cookie leaves the WebView with no session.
        CookieManager.getInstance().removeAllCookies(null);
        int antes = servidor.pedidosMensagem();

        AnexoNotificacao.Resultado r =
                AnexoNotificacao.obter(app, "hx505", "505", "505", null, "imagem", 1000);

        // Without a session obter sends no request at all; the result has no text and keeps an
        // icon for the "imagem" type.
        assertEquals(antes, servidor.pedidosMensagem());
        assertNull(r.texto);
        assertNotNull(r.icone);
    }
}
