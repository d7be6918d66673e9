/*
 * Robolectric tests that drive MainActivity from the outside. They check that launching loads the
 * site and registers the JavaScript bridge, and that a new intent delivers a page and a native
 * action. They also follow a share from another app through PartilhaActivity into the bridge, an
 * SMS consent intent through to a code injected into the page, and the audio picker's result back
 * into the WebView file chooser. The helpers find the WebView as the first child of the content
 * view, fetch the bridge by its "AndroidBridge" name, and drain the main looper so posted work has
 * run before each assertion.
 */
package com.sytaren.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.*;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.sytaren.stubs.Arranque;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.*;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs once before any test in the class; the value Arranque.preparar returns is not used
     * here.
     */
    @BeforeClass
    public static void anfitriao() throws IOException {
        Arranque.preparar();
    }

    /** Conteúdos de outra app (partilhas) e o MediaStore do telemóvel ("media"). */
    public static class Conteudos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Cursor query(Uri uri, String[] colunas, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(colunas);
            if ("media".equals(uri.getAuthority())) {
                for (long id = 7; id <= 9; id++) c.addRow(new Object[] {id, "T" + id, id + ".mp3", "A", 9000L, 99L});
            } else {
                c.addRow(new Object[] {uri.getLastPathSegment(), bytes(uri).length});
            }
            return c;
        }
        /**
         * The content is built from the URI, so the provider and the assertions agree without any
         * stored state: "bytes de b.txt" is 14 bytes.
         */
        static byte[] bytes(Uri uri) { return ("bytes de " + uri.getLastPathSegment()).getBytes(); }
        /**
         * Writes are no-ops: insert gives null and delete and update report zero rows.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Expects the WebView as the first child of android.R.id.content; the cast fails if the layout
     * puts another view first.
     */
    private static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebAppInterface ponte(Activity a) {
        return (WebAppInterface) shadowOf(web(a)).getJavascriptInterface("AndroidBridge");
    }

    /**
     * setup drives the activity through create, start and resume to a visible state before it is
     * returned.
     */
    private static MainActivity abrir(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Depth-first search that tests the view itself first and returns the first match, or null.
     * The instanceof check in the loop condition stops the descent at leaf views.
     */
    private static View achar(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = achar(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    /** A parte dos serviços do Google: o SMS chegou, com o intent do consentimento. */
    private static void smsRecebido(Activity a, Intent consentimento) {
        // Status code 0 is a success status, and the consent intent rides along as the extra the
        // receiver launches. The broadcast is sent with SmsRetriever.SEND_PERMISSION as the
        // required permission.
        a.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(0))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentimento), SmsRetriever.SEND_PERMISSION);
        idle();
    }

    /**
     * A minimal FileChooserParams. createIntent sets only the MIME type, which the regras test
     * reads back from the started intent.
     */
    private static FileChooserParams escolha(int modo, String tipo) {
        return new FileChooserParams() {
            @Override public int getMode() { return modo; }
            @Override public String[] getAcceptTypes() { return new String[] {tipo}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent().setType(tipo);
            }
        };
    }

    @Test
    public void arranqueCarregaOSiteERegistaAPonte() {
        // Opens through the package's own launch intent, as a launcher icon would.
        MainActivity main = abrir(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        assertEquals(BuildConfig.SITE_URL, shadowOf(web(main)).getLastLoadedUrl());
        assertTrue(ponte(main) instanceof WebAppInterface);
        // After launch, the content view is expected to carry a tag under
        // R.id.margens_sistema_fundo.
        assertNotNull(main.findViewById(android.R.id.content).getTag(R.id.margens_sistema_fundo));
    }

    @Test
    public void paginaEAccaoNativaChegamPorOnNewIntent() {
        // The controller is kept so that a second intent can be delivered to the same activity
        // through newIntent.
        var c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        String pagina = BuildConfig.SITE_URL + "/thok/abc";
        // "chamada:abrir" is expected to reach the page split at the colon into two string
        // arguments, with null as the third.
        c.newIntent(new Intent().putExtra("sytaren_target_url", pagina)
                .putExtra("sytaren_acao_nativa", "chamada:abrir"));
        idle();
        WebView w = web(c.get());
        assertEquals(pagina, shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(w).getLastEvaluatedJavascript()
                .contains("window.__sytarenAcaoNativa(\"chamada\",\"abrir\",null)"));
    }

    @Test
    public void partilhaDeOutraAppLidaPelaPonte() throws Exception {
        Robolectric.setupContentProvider(Conteudos.class, "com.outra.app");
        String o = "content://com.outra.app/";
        Uri a = Uri.parse(o + "a.txt"), b = Uri.parse(o + "b.txt");
        // Os bytes vêm como de openFile; um ParcelFileDescriptor não fecha no Java 17 do Robolectric.
        for (Uri u : new Uri[] {a, b}) shadowOf(app().getContentResolver())
                .registerInputStreamSupplier(u, () -> new ByteArrayInputStream(Conteudos.bytes(u)));
        // The text is padded with spaces, and the bridge is expected to hand it over trimmed as
        // "vejam isto".
        Intent envio = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "  vejam isto ")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b)));
        // PartilhaActivity is expected to start MainActivity; that started intent is then used to
        // open the main activity.
        Activity partilha = Robolectric.buildActivity(PartilhaActivity.class, envio).setup().get();
        MainActivity main = abrir(shadowOf(partilha).getNextStartedActivity());
        WebAppInterface p = ponte(main);

        JSONObject json = new JSONObject(p.partilhaPendente());
        assertEquals("vejam isto", json.getString("texto"));
        JSONObject segundo = json.getJSONArray("ficheiros").getJSONObject(1);
        assertEquals("b.txt", segundo.getString("nome"));
        assertEquals(Conteudos.bytes(b).length, segundo.getLong("tamanho"));
        // partilhaLer takes the file index, an offset and a maximum length, and returns Base64.
        // Asking for up to 1 MiB from offset 0 returns all 14 bytes of b.txt.
        assertArrayEquals(Conteudos.bytes(b), Base64.decode(p.partilhaLer(1, 0, 1 << 20), Base64.DEFAULT));
        // An offset equal to the file size yields an empty string, not null.
        assertEquals("", p.partilhaLer(1, Conteudos.bytes(b).length, 100));
        // Once cleared, the pending share is gone and partilhaPendente returns null.
        p.partilhaLimpar();
        assertNull(p.partilhaPendente());
    }

    @Test
    public void codigoSmsConsentidoChegaAPagina() {
        MainActivity main = abrir(new Intent());
        // Registers an activity under the Google Play services package so the consent intent
        // resolves to it; the regras test shows that a component from another package is not
        // launched.
        ComponentName gms = new ComponentName("com.google.android.gms", "gms.ConsentimentoSms");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(gms);
        Intent consentimento = new Intent().setComponent(gms);

        // Listening must start before the SMS broadcast, or the broadcast has nobody to act on it.
        ponte(main).escutarCodigoSms();
        smsRecebido(main, consentimento);
        assertEquals(gms, shadowOf(main).getNextStartedActivityForResult().intent.getComponent());
        // The consent result carries the whole message, and only the six-digit code 123456 is
        // expected to reach __sytarenCodigoSms.
        shadowOf(main).receiveResult(consentimento, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "O seu código SytaRen: 123456"));
        assertTrue(shadowOf(web(main)).getLastEvaluatedJavascript().contains("__sytarenCodigoSms('123456')"));
    }

    @Test
    public void seletorDeAudioDevolveDoisEscolhidos() throws Exception {
        Robolectric.setupContentProvider(Conteudos.class, "media");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity main = abrir(new Intent());
        // A one-element array, so the lambda can store the URIs the callback receives.
        Uri[][] recebido = new Uri[1][];
        shadowOf(web(main)).getWebChromeClient().onShowFileChooser(web(main), v -> recebido[0] = v,
                escolha(FileChooserParams.MODE_OPEN_MULTIPLE, "audio/*"));
        Intent pedido = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AudioPickerActivity.class.getName(), pedido.getComponent().getClassName());
        // MODE_OPEN_MULTIPLE is expected to become EXTRA_MULTIPLO set to true.
        assertTrue(pedido.getBooleanExtra(AudioPickerActivity.EXTRA_MULTIPLO, false));

        AudioPickerActivity seletor = Robolectric.buildActivity(AudioPickerActivity.class, pedido).setup().get();
        View raiz = seletor.getWindow().getDecorView();
        ListView lista = (ListView) achar(raiz, v -> v instanceof ListView);
        // The list fills asynchronously, so this polls up to 100 times at 50 ms each (about 5 s),
        // draining the looper, until the three media rows appear.
        for (int i = 0; i < 100 && lista.getCount() < 3; i++) { Thread.sleep(50); idle(); }
        // Positions 0 and 2 hold ids 7 and 9. Pressing "Enviar" then ends the picker with a result
        // that lists both.
        lista.performItemClick(null, 0, lista.getItemIdAtPosition(0));
        lista.performItemClick(null, 2, lista.getItemIdAtPosition(2));
        achar(raiz, v -> v instanceof TextView && "Enviar".contentEquals(((TextView) v).getText())).performClick();

        // Robolectric does not route a result between activities, so the picker's result code and
        // intent are handed to the main activity by hand.
        shadowOf(main).receiveResult(pedido, shadowOf(seletor).getResultCode(), shadowOf(seletor).getResultIntent());
        String base = "content://media/external/audio/media/";
        assertArrayEquals(new Uri[] {Uri.parse(base + 7), Uri.parse(base + 9)}, recebido[0]);
    }

    @Test
    public void regras() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Página fora do site: não é carregada, nem ao abrir nem depois.
        var c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("sytaren_target_url", "https://outro.example/x")).setup();
        MainActivity m = c.get();
        WebView w = web(m);
        // A target outside the site is ignored, and the page loaded at creation stays
        // BuildConfig.SITE_URL.
        assertEquals(BuildConfig.SITE_URL, shadowOf(w).getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("sytaren_target_url", "https://outro.example/y"));
        assertEquals(BuildConfig.SITE_URL, shadowOf(w).getLastLoadedUrl());

        // Outros tipos usam o intent dos parâmetros; cancelar dá null.
        Uri[][] recebido = {new Uri[0]};
        shadowOf(w).getWebChromeClient().onShowFileChooser(w, v -> recebido[0] = v,
                escolha(FileChooserParams.MODE_OPEN, "image/*"));
        Intent pedido = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pedido.getType());
        // The callback starts non-null, so reading null afterwards shows that a cancelled result
        // passed null on.
        shadowOf(m).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        assertNull(recebido[0]);

        // Consentimento que não resolve para os serviços do Google não é lançado.
        ComponentName outro = new ComponentName("com.outro.app", "Falso");
        shadowOf(m.getPackageManager()).addActivityIfNotPresent(outro);
        ponte(m).escutarCodigoSms();
        smsRecebido(m, new Intent().setComponent(outro));
        // Nothing is started for result when the consent intent resolves outside the Google Play
        // services package.
        assertNull(shadowOf(m).getNextStartedActivityForResult());
    }
}
