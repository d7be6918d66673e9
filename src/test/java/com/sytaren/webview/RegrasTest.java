/*
 * Tests the rules that other features rely on. These are the download category chosen from a file
 * name, text formatting from chat markers into styled spans, extraction of a six-digit SMS code,
 * chunked reading of a received share, and a notification preview built from an encrypted
 * attachment. For the preview, a message is stored on the local server from Arranque, and
 * AnexoNotificacao.obter runs on a background thread while the test pumps the main looper. The
 * test then captures the decrypt request the page was sent and answers it through the bridge.
 */
package com.sytaren.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.sytaren.stubs.Arranque;
import com.sytaren.stubs.ServidorSite;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

/** As regras em que assentam os trabalhos: pastas, formatação, código SMS, partilha, pré-visualização. */
@RunWith(RobolectricTestRunner.class)
public class RegrasTest {
    /**
     * The local server returned by Arranque.preparar; previa stores its encrypted messages here.
     */
    private static ServidorSite servidor;

    @BeforeClass public static void anfitriao() throws IOException { servidor = Arranque.preparar(); }

    @Test public void categoriaPelaExtensao() {
        // Pairs of a name and its expected category. The extension is matched without regard to
        // case and only the last one counts ("a.tar.gz" is a document). A trailing dot or no dot
        // falls back to Documentos.
        String[] casos = {"foto.JPG", "Fotos", "filme.mkv", "Videos", "voz.opus", "Audios", "app.apk", "APKs",
            "a.tar.gz", "Documentos", "fim.", "Documentos", "semponto", "Documentos"};
        for (int i = 0; i < casos.length; i += 2) assertEquals(casos[i], casos[i + 1], WebAppInterface.categoriaPorNome(casos[i]));
        assertEquals("Documentos", WebAppInterface.categoriaPorNome(null));
    }

    @Test public void formatarTiraMarcasELinksEPoeOsEstilos() {
        Spanned s = (Spanned) FormatacaoTexto.formatar(
            "*neg* _it_ ~ras~ `cod` [site](https://x.pt) [a](ftp://b) não_é_itálico *_ambos_*");
        // Markers and http links are stripped, while a non-http link stays as literal text and
        // underscores inside a word are kept.
        assertEquals("neg it ras cod site [a](ftp://b) não_é_itálico ambos", s.toString());
        TreeSet<String> estilos = new TreeSet<>();
        for (Object o : s.getSpans(0, s.length(), Object.class)) {
            // Each span is written as start-end followed by s plus the style (1 bold, 2 italic), r
            // for strikethrough, or m for any other kind, which here is the span at 11-14 on
            // "cod". The TreeSet sorts these strings, so "11-14m" comes before "4-6s2".
            estilos.add(s.getSpanStart(o) + "-" + s.getSpanEnd(o) + (o instanceof StyleSpan
                ? "s" + ((StyleSpan) o).getStyle() : o instanceof StrikethroughSpan ? "r" : "m"));
        }
        assertEquals("[0-3s1, 11-14m, 4-6s2, 47-52s1, 47-52s2, 7-10r]", estilos.toString());
        assertEquals("", FormatacaoTexto.formatar(null).toString());
    }

    @Test public void codigoSmsExtraido() {
        assertEquals("123456", CodigoSms.extrair("O seu código é 123456."));
        assertEquals("654321", CodigoSms.extrair("Ref. 1234567: código 654321"));
        // Of two six-digit runs, the one after "@sytaren.com #" is expected, not the earlier
        // 111111.
        assertEquals("222222", CodigoSms.extrair("Código 111111\n\n@sytaren.com #222222\n"));
        assertNull(CodigoSms.extrair("Só 12345"));
        assertNull(CodigoSms.extrair(null));
    }

    @Test public void partilhaLidaPorBlocosDesdeQualquerPosicaoAteAoFim() {
        Context app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://outra.app/f/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream("0123456789".getBytes()));
        PartilhaRecebida p = PartilhaRecebida.deIntent(app, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        String lido = "";
        long[][] pedidos = {{0, 4}, {4, 4}, {2, 3}, {8, 4}, {10, 4}, {20, 4}};
        // Each request (offset, length) on "0123456789" reads up to the end of the file. So {8,4}
        // gives "89", and offsets 10 and 20 give empty strings. Flag 0 is Base64.DEFAULT.
        for (long[] q : pedidos) lido += new String(Base64.decode(p.ler(app, 0, q[0], (int) q[1]), 0)) + "|";
        assertEquals("0123|4567|234|89|||", lido);
        // A share holding a single file has no index 1, so reading it returns null.
        assertNull(p.ler(app, 1, 0, 4));
    }

    @Test public void previsaoDoAnexoDecifradoPelaPagina() throws Exception {
        Arranque.entrar();
        // A loja de outro teste aponta para outra app.
        ReflectionHelpers.setStaticField(MegolmSessionStore.class, "instancia", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 4x4 JPEG becomes the miniature data URL of the album's second file.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        String miniatura = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);

        // The first file has no miniature and the second has one; the result is expected to carry
        // a bitmap and to be marked as a large image.
        AnexoNotificacao.Resultado album = previa(activity, webView, "r1", "album", new JSONObject().put("_e2ee_file", true)
            .put("ficheiros", new JSONArray().put(new JSONObject()).put(new JSONObject().put("miniatura", miniatura))));
        assertNotNull(album.miniatura);
        assertTrue(album.imagemGrande);
        AnexoNotificacao.Resultado voz = previa(activity, webView, "r2", "audio",
            new JSONObject().put("_e2ee_file", true).put("voz", true).put("nome_ficheiro", "n.ogg"));
        assertTrue(voz.voz);
        assertNull(voz.texto);
        assertEquals("contrato.pdf", previa(activity, webView, "r3", "ficheiro",
            new JSONObject().put("_e2ee_file", true).put("nome_ficheiro", "contrato.pdf")).texto);
        assertEquals("{\"a\":1}", previa(activity, webView, "r4", "texto", new JSONObject().put("a", 1)).texto);
    }

    /** Envelope cifrado no servidor, sem sessão nativa: a página decifra (a resposta é a do teste). */
    private static AnexoNotificacao.Resultado previa(MainActivity activity, WebView webView, String id,
                                                     String tipo, JSONObject plano) throws Exception {
        // The body's session_id equals id, so the request sent to the page contains the id, and
        // the polling loop below waits for it.
        servidor.guardarMensagem("h8", id, new JSONObject().put("criptografada", true).put("tipo", tipo)
            .put("corpo", "{\"session_id\":\"" + id + "\",\"ciphertext\":\"c\"}"));
        AtomicReference<AnexoNotificacao.Resultado> r = new AtomicReference<>();
        // obter blocks until the page answers, so it runs on its own thread while this thread
        // drains the main looper.
        Thread fundo = new Thread(() -> r.set(AnexoNotificacao.obter(activity, "h8", id, "8", "d8", tipo, 10000)));
        fundo.start();
        String js = "";
        // Polls up to 500 times at 10 ms each, until the last evaluated script mentions this id.
        for (int i = 0; i < 500 && !js.contains(id); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        }
        // Captures the request id from onDecryptResult("...") in the script, then answers it with
        // the plain JSON the case needs.
        Matcher pedido = Pattern.compile("onDecryptResult\\(\"([^\"]+)\"").matcher(js);
        assertTrue(pedido.find());
        ((WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge")).onDecryptResult(pedido.group(1), plano.toString());
        // Waits at most 5 s, and r stays null if obter has not returned by then.
        fundo.join(5000);
        return r.get();
    }
}
