/*
 * Tests SessaoMediaService, which the bridge drives through sessaoChamada, sessaoAudio and
 * terminarSessao. The call notification uses id 7101 and the audio notification id 7102. The call
 * keeps the foreground slot while it lasts, then audio takes it over. Notification buttons and
 * MediaSession commands come back as sessionAudio actions evaluated in the page. Before each test
 * the service's static instance is cleared and a fresh activity is set up, and the activity is
 * destroyed afterwards.
 */
package com.sytaren.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static android.app.Notification.EXTRA_TITLE;

import android.app.*;
import android.content.*;
import android.content.res.Configuration;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.sytaren.stubs.Arranque;
import java.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessaoTest {

    @BeforeClass public static void anfitriao() throws IOException { Arranque.preparar(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private ActivityController<MainActivity> ecra;
    private MainActivity a;
    private WebView wv;
    private WebAppInterface ponte;
    private NotificationManager nm;

    @Before public void abrir() {
        // Sem o serviço de um teste anterior.
        setStaticField(SessaoMediaService.class, "instancia", null);
        ecra = Robolectric.buildActivity(MainActivity.class).setup();
        a = ecra.get();
        wv = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ponte = (WebAppInterface) shadowOf(wv).getJavascriptInterface("AndroidBridge");
        nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Destroying the activity after each test leaves no activity alive into the next test.
     */
    @After public void fechar() { ecra.destroy(); }

    @Test
    public void chamadaEAudioComBotoesAteTerminar() throws Exception {
        // The service intent that the bridge requested is taken from the application and then
        // built and started with start id 1.
        ponte.sessaoChamada("{\"alvo\":\"chamada\",\"titulo\":\"Ana\",\"inicioMs\":1000}");
        SessaoMediaService s = Robolectric.buildService(SessaoMediaService.class,
                shadowOf(a.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        var ss = shadowOf(s);
        assertEquals(7101, ss.getLastForegroundNotificationId());
        assertEquals("Ana", ss.getLastForegroundNotification().extras.getString(EXTRA_TITLE));

        ponte.sessaoAudio("{\"titulo\":\"Faixa\",\"tocando\":true}");
        idle();
        Notification audio = shadowOf(nm).getNotification(7102);
        assertEquals("Faixa", audio.extras.getString(EXTRA_TITLE));
        // The audio notification is posted separately; the foreground notification stays the
        // call's 7101.
        assertEquals(7101, ss.getLastForegroundNotificationId());

        // O botão de pausa, entregue ao serviço como o sistema faria.
        s.onStartCommand(shadowOf(audio.actions[0].actionIntent).getSavedIntent(), 0, 2);
        idle();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript()
                .contains("__sytarenAcaoNativa(\"audio\",\"alternar\",null)"));
        // Um comando da sessão de média, como o sistema o entrega.
        MediaSession sessao = getField(s, "sessaoAudio");
        callInstanceMethod(getField(sessao, "mCbStub"), "onSeekTo",
                from(String.class, "com.android.systemui"), from(int.class, 1), from(int.class, 1000),
                from(long.class, 4200L));
        idle();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript()
                .contains("__sytarenAcaoNativa(\"audio\",\"irPara\",\"4200\")"));

        // A chamada acaba ("null" do JSON.stringify) e o áudio passa ao primeiro plano.
        ponte.sessaoChamada("null");
        idle();
        assertEquals(7102, ss.getLastForegroundNotificationId());
        assertNull(shadowOf(nm).getNotification(7101));

        // A file inside a subfolder of cache/captures, so the test can check that ending the
        // session empties the folder, subfolder included.
        File capturas = new File(a.getCacheDir(), "captures/sub");
        assertTrue(capturas.mkdirs() && new File(capturas, "f.jpg").createNewFile());
        ponte.terminarSessao();
        idle();
        assertFalse(SessaoMediaService.temSessao());
        assertTrue(ss.isStoppedBySelf());
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, capturas.getParentFile().list().length);
    }

    @Test
    public void sessaoTerminadaAntesDeOServicoArrancar() {
        // O serviço pedido com startForegroundService ainda não correu quando a sessão acaba.
        ponte.sessaoChamada("{\"alvo\":\"chamada\",\"titulo\":\"Ana\"}");
        // The start request is captured but the service is built only after the session has ended.
        Intent arranque = shadowOf(a.getApplication()).getNextStartedService();
        ponte.terminarSessao();
        var ss = shadowOf(Robolectric.buildService(SessaoMediaService.class, arranque)
                .create().startCommand(0, 1).get());
        // Entra em primeiro plano uma vez antes de parar, senão o Android 8+ mata a app.
        assertNotEquals(0, ss.getLastForegroundNotificationId());
        assertTrue(ss.isForegroundStopped());
        assertTrue(ss.isStoppedBySelf());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void rodarOTelefoneMantemPaginaEChamada() {
        ponte.sessaoChamada("{\"alvo\":\"chamada\",\"titulo\":\"Ana\"}");
        Robolectric.buildService(SessaoMediaService.class,
                shadowOf(a.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        Configuration paisagem = new Configuration(a.getResources().getConfiguration());
        paisagem.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame shows that a configuration change keeps the same activity instance, and the
        // WebView below is the same object too.
        assertSame(a, ecra.configurationChange(paisagem).get());
        idle();
        assertSame(wv, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(SessaoMediaService.temSessao());
        assertNotNull(shadowOf(nm).getNotification(7101));
        // Ends the session so the service does not stay alive for the next test.
        ponte.terminarSessao();
        idle();
    }
}
