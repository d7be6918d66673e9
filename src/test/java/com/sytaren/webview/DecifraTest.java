/*
 * Robolectric tests of native decryption of a message preview. A shared site server is started
 * once, and each test loads fixtures from dados.json: a user, an Olm account pickle, key envelopes
 * and Megolm samples with their key, body and expected text. The first test mirrors the account
 * through the bridge, puts an envelope and an encrypted message on the server, then feeds a push
 * to SytaRenMessagingService and checks that the notification shows the decrypted text. The second
 * calls ChavesConversa.buscar directly over envelopes given in a mixed order, checking what gets
 * stored and that envelopes already opened are not opened again. Before each test, the static
 * caches are reset so no test sees another's state.
 */
package com.sytaren.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sytaren.stubs.Arranque;
import com.sytaren.stubs.ServidorSite;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Decifra nativa da pré-visualização: conta Olm espelhada, envelopes de chaves, sessão Megolm. */
@RunWith(RobolectricTestRunner.class)
public class DecifraTest {

    /**
     * Static because it is created once in the class setup; tests add envelopes and messages to
     * it.
     */
    private static ServidorSite servidor;
    private JSONObject dados;
    private Context app;

    @BeforeClass
    public static void anfitriao() throws IOException {
        servidor = Arranque.preparar();
    }

    @Before
    public void antes() throws Exception {
        // Caches estáticas que apontariam para o ambiente de um teste anterior.
        MegolmSessionStore velha = getStaticField(MegolmSessionStore.class, "instancia");
        if (velha != null) velha.close();
        setStaticField(MegolmSessionStore.class, "instancia", null);
        setStaticField(CifraLocal.class, "chaveDados", null);
        // Set back to 0 so a timestamp left by an earlier test does not carry over.
        setStaticField(ChavesConversa.class, "ultimaBusca", 0L);
        ((Set<?>) getStaticField(ChavesConversa.class, "vistos")).clear();
        // The fixture is read again for every test, so changes made by one test never leak into
        // the next.
        dados = new JSONObject(new String(DecifraTest.class
                .getResourceAsStream("/olm/dados.json").readAllBytes(), StandardCharsets.UTF_8));
        app = RuntimeEnvironment.getApplication();
        Arranque.entrar();
    }

    @Test
    public void pushCifradoMostraOTextoDecifradoComAChaveDoEnvelope() throws Exception {
        ViewGroup conteudo = Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(android.R.id.content);
        WebAppInterface ponte = (WebAppInterface) shadowOf((WebView) conteudo.getChildAt(0))
                .getJavascriptInterface("AndroidBridge");
        // Arguments are device id, user and account pickle; the bridge stores them off the calling
        // thread.
        ponte.guardarContaOlm("DISPOSITIVO_A", dados.getString("utilizador"),
                dados.getString("conta_pickle"));
        MegolmSessionStore store = MegolmSessionStore.obter(app);
        // Polls up to 250 times 20 ms, about 5 s, until the bridge write has reached the store.
        for (int i = 0; i < 250 && store.contaActiva() == null; i++) Thread.sleep(20);
        juntar("DISPOSITIVO_A", 0);
        JSONObject megolm = megolm(0);
        // The server now holds message m42 of conversation hashDecifra, whose body is the first
        // Megolm sample's ciphertext.
        servidor.guardarMensagem("hashDecifra", "m42", new JSONObject()
                .put("criptografada", true).put("tipo", "texto")
                .put("remetente_dispositivo_id", "DISP_REMETENTE")
                .put("corpo", megolm.getString("corpo")));

        // The corpo field is only the fallback text; the test passes only if the decrypted text
        // replaces it.
        RemoteMessage push = new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("tipo", "mensagem").addData("thok_id", "42")
                .addData("thok_hashid", "hashDecifra").addData("mensagem_id", "m42")
                .addData("remetente", "Ana").addData("remetente_dispositivo_id", "DISP_REMETENTE")
                .addData("tipo_mensagem", "texto").addData("corpo", "Mensagem cifrada").build();
        // onMessageReceived is called directly on the test thread, so notificarMensagem runs to
        // the end before the next line.
        Robolectric.buildService(SytaRenMessagingService.class).create().get()
                .onMessageReceived(push);
        shadowOf(Looper.getMainLooper()).idle();

        // With thok_hashid present, the notification id is that hash id's hashCode, as
        // notificarMensagem computes it.
        Notification n = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification("hashDecifra".hashCode());
        assertEquals(megolm.getString("texto"),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Opening the envelope also stored the Megolm session under the sample's key.
        assertNotNull(store.obterPickle(megolm.getString("chave")));
    }

    @Test
    public void regrasDaAberturaDosEnvelopes() throws Exception {
        MegolmSessionStore store = MegolmSessionStore.obter(app);
        // Stored directly in the store rather than through the bridge, so there is no write to
        // wait for.
        store.guardarConta(dados.getString("utilizador"), "DISPOSITIVO_REGRAS",
                dados.getString("conta_pickle"));
        // O envelope estragado (104) vai à frente: não trava os seguintes.
        juntar("DISPOSITIVO_REGRAS", 3);
        juntar("DISPOSITIVO_REGRAS", 1);
        juntar("DISPOSITIVO_REGRAS", 2);

        // Returns true on this first run, when new envelopes were opened.
        assertTrue(ChavesConversa.buscar(app));
        // A chave exportada segue a importação e fica sob o dispositivo do payload.
        JSONObject exportada = megolm(1);
        String pickle = store.obterPickle(exportada.getString("chave"));
        // The stored pickle must decrypt the sample's ciphertext to its expected text.
        assertEquals(exportada.getString("texto"), MegolmDecoder.decrypt(pickle,
                new JSONObject(exportada.getString("corpo")).getString("ciphertext")));
        // O 103, cujo session_id não bate, não guarda nada: só há a sessão do 102.
        assertEquals(1, DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "sessoes"));

        // Um envelope já aberto não se abre outra vez, mesmo sem a sessão guardada.
        store.getWritableDatabase().delete("sessoes", null, null);
        // Zeroed again so that the false result below can only come from the envelopes having been
        // seen.
        setStaticField(ChavesConversa.class, "ultimaBusca", 0L);
        assertFalse(ChavesConversa.buscar(app));
        assertNull(store.obterPickle(exportada.getString("chave")));
    }

    private void juntar(String dispositivo, int i) throws Exception {
        // Copies envelope i's id, payload and sender device onto the server for the given device.
        JSONObject e = dados.getJSONArray("envelopes").getJSONObject(i);
        servidor.juntarEnvelope(dispositivo, e.getLong("id"),
                e.getString("payload_criptografado"), e.getString("remetente_dispositivo_id"));
    }

    private JSONObject megolm(int i) throws Exception {
        // Megolm sample i, with the fields chave, corpo and texto.
        return dados.getJSONArray("megolm").getJSONObject(i);
    }
}
