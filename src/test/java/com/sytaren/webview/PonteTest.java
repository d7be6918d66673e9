/*
 * Calls the AndroidBridge methods directly, as the page would, on a fresh MainActivity before each
 * test, and checks their effects. These are the chooser intent for sharing, the MediaStore
 * Downloads rows and their bytes for data URLs and chunked downloads, a single null reply to an
 * FCM token request, and version facts. Stored downloads are checked both by querying the
 * Downloads collection by display name and by the insert and update statements that
 * ShadowContentResolver records.
 */
package com.sytaren.webview;

import static android.provider.MediaStore.MediaColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.sytaren.stubs.Arranque;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** A ponte AndroidBridge chamada como a página a chama: partilhar, downloads, factos da app. */
@RunWith(RobolectricTestRunner.class)
public class PonteTest {
    /**
     * The Downloads collection on the primary external volume, used for both the queries and the
     * item URIs.
     */
    private static final Uri DOWNLOADS = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private MainActivity activity;
    private WebView webView;
    private WebAppInterface ponte;
    private ShadowContentResolver resolver;

    @BeforeClass public static void anfitriao() throws IOException { Arranque.preparar(); }

    @Before public void abrir() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ponte = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        resolver = shadowOf(activity.getContentResolver());
    }

    // Os bytes do item que o MediaStore guardou com este nome.
    private byte[] bytes(String nome) throws IOException {
        // Looks the item up by display name. moveToFirst fails the test when no row matches, and
        // only the first match is read.
        try (Cursor c = activity.getContentResolver().query(DOWNLOADS, new String[] {_ID},
                DISPLAY_NAME + " = ?", new String[] {nome}, null)) {
            assertTrue(c.moveToFirst());
            try (InputStream entrada = activity.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(DOWNLOADS, c.getLong(0)))) {
                return entrada.readAllBytes();
            }
        }
    }

    /**
     * The shadow records inserts in call order, so index i is the i-th download inserted by this
     * test.
     */
    private String inserido(int i, String coluna) {
        return resolver.getInsertStatements().get(i).getContentValues().getAsString(coluna);
    }

    @Test public void partilharAbreOSeletorComOTextoJuntoAoEndereco() {
        ponte.shareContent("Convite", "Vem ver", "https://x.pt/a");
        Intent seletor = shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent envio = seletor.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, seletor.getAction());
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("Convite", envio.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body and the address are joined with a blank line between them.
        assertEquals("Vem ver\n\nhttps://x.pt/a", envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void dataUrlGuardadoNaSubpastaDaExtensaoComOsBytes() throws IOException {
        // The test pairs "AAEC" with the bytes 0, 1, 2, and the name comes from the filename in
        // the Content-Disposition header.
        ponte.processBlobDownload("data:image/png;base64,AAEC", "image/png", "attachment; filename=\"foto.png\"");
        // The given name, "../../" included, is kept only as DISPLAY_NAME; the folder comes from
        // the extension's category.
        ponte.processBlobDownloadComNome("data:application/pdf;base64,AwQF", "application/pdf", "../../fora.pdf");
        assertEquals("foto.png", inserido(0, DISPLAY_NAME));
        assertEquals("Download/SytaRen/Fotos/", inserido(0, RELATIVE_PATH));
        assertArrayEquals(new byte[] {0, 1, 2}, bytes("foto.png"));
        // Em API >= 29 a pasta é a RELATIVE_PATH fixa; o nome só vai em DISPLAY_NAME.
        assertEquals("Download/SytaRen/Documentos/", inserido(1, RELATIVE_PATH));
        assertArrayEquals(new byte[] {3, 4, 5}, bytes("../../fora.pdf"));
        assertEquals(2, resolver.getUpdateStatements().size()); // ambos publicados (IS_PENDING 0)
    }

    @Test public void descargaPorBlocosGuardaTudoOuNaoDeixaNada() throws IOException {
        // Blocks are appended in call order under the token, and concluir publishes the file:
        // "AAEC" then "AwQF" give the bytes 0 to 5.
        String token = ponte.descargaIniciar("relatorio.pdf", "application/pdf");
        assertTrue(ponte.descargaBloco(token, "AAEC"));
        assertTrue(ponte.descargaBloco(token, "AwQF"));
        assertTrue(ponte.descargaConcluir(token));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, bytes("relatorio.pdf"));

        String cancelada = ponte.descargaIniciar("a.pdf", "application/pdf");
        assertTrue(ponte.descargaBloco(cancelada, "AAEC"));
        ponte.descargaCancelar(cancelada);
        String estragada = ponte.descargaIniciar("b.pdf", "application/pdf");
        assertFalse(ponte.descargaBloco(estragada, "A")); // base64 truncado
        // After a rejected block, concluir also reports failure.
        assertFalse(ponte.descargaConcluir(estragada));

        // Only one row may remain: the cancelled and the broken downloads leave nothing behind,
        // and the finished one has IS_PENDING set to 0.
        try (Cursor c = activity.getContentResolver().query(DOWNLOADS, new String[] {DISPLAY_NAME, IS_PENDING}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("relatorio.pdf", c.getString(0));
            assertEquals(0, c.getInt(1));
        }
    }

    @Test public void tokenFcmSemFirebaseRespondeUmaSoVez() {
        // The argument names the page callback; with no Firebase here, the reply is expected to be
        // null.
        ponte.registerFCMTokenCallback("aoToken");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window['aoToken'](null)"));
        // A marker script, so any later evaluation by the bridge would replace it and fail the
        // check below.
        webView.evaluateJavascript("marca", null);
        // Passado o timeout de 20 s, a página não recebe uma segunda resposta.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("marca", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test public void factosDaApp() {
        assertTrue(ponte.isAndroidApp());
        // The version string is expected both as the literal "1.23" and as
        // BuildConfig.VERSION_NAME.
        assertEquals("1.23", ponte.appVersion());
        assertEquals(BuildConfig.VERSION_NAME, ponte.appVersion());
    }
}
