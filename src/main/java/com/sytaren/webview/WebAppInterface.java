/*
 * Bridges a web page in a WebView to native Android features. The page calls the
 * @JavascriptInterface methods for sharing, call audio, media-session state, storage mirroring and
 * downloads, and native code answers by posting evaluateJavascript snippets to the WebView.
 * Downloads arrive either as a whole data URL written on the UI thread, or as base64 chunks
 * streamed to an output opened by descargaIniciar and tracked in descargas by a token until
 * descargaConcluir or descargaCancelar removes it. The notification requests (tentarDecifrar and
 * its siblings) store a callback under a random pedidoId and inject JS that must answer through
 * AndroidBridge.onDecryptResult. A main-looper timeout delivers null if that answer does not come
 * first. The most recently constructed instance is published in a static field for code outside
 * the activity.
 */
package com.sytaren.webview;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Each instance is bound to one Activity and one WebView, and the constructor makes it the active
 * instance, so constructing a second one replaces the first in instanciaActiva.
 */
public class WebAppInterface {
    private static final String TAG = "WebAppInterface";
    // Gravações das sessões em background. Fila única preserva a ordem das gravações.
    private static final ExecutorService GRAVACOES =
        Executors.newSingleThreadExecutor();

    // Instância activa. Volatile: pode ser lida fora da thread principal.
    private static volatile WebAppInterface instanciaActiva;

    /**
     * Returns the last constructed instance that has not been cleared; it may be null, so callers
     * must check.
     */
    static WebAppInterface obterInstanciaActiva() {
        return instanciaActiva;
    }

    /**
     * Clears the reference only while it still points at wai, so an old instance being torn down
     * cannot erase a newer one that replaced it.
     */
    static void limparInstanciaActiva(WebAppInterface wai) {
        if (instanciaActiva == wai) instanciaActiva = null;
    }
    
    private final Activity activity;
    private final WebView webView;
    /**
     * Kept in an AtomicReference because setFcmToken, getFCMToken and the fetch callback can run
     * on different threads; it is null until a token is set or fetched.
     */
    private final AtomicReference<String> fcmToken = new AtomicReference<>(null);
    // Partilha recebida a partir de outra app. Fica retida até a web chamar partilhaLimpar().
    private volatile PartilhaRecebida partilha;

    /**
     * Receives the page's answer to one pending request; plainText is null on timeout, when the
     * page function is missing, on rejection, or on error.
     */
    static interface ResultadoCallback {
        void onResultado(String plainText);
    }

    // Callbacks das consultas assíncronas ao JS, indexados por pedidoId.
    private final ConcurrentHashMap<String, ResultadoCallback> pendentes = new ConcurrentHashMap<>();

    // Downloads por blocos em curso, indexados por token.
    private final ConcurrentHashMap<String, DescargaEmCurso> descargas = new ConcurrentHashMap<>();

    public WebAppInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        instanciaActiva = this;
    }

    /**
     * Caches a token obtained elsewhere, so getFCMToken can return it without a fetch.
     */
    public void setFcmToken(String token) {
        fcmToken.set(token);
    }

    @JavascriptInterface
    public String appVersion() {
        return BuildConfig.VERSION_NAME;
    }

    // ======================== Leitura automática de SMS ========================
    // A web chama isto quando espera um código SMS. Delega no MainActivity.
    @JavascriptInterface
    public void escutarCodigoSms() {
        // Ignored when the hosting activity is not a MainActivity; the call is moved to the UI
        // thread because JavascriptInterface methods run on a WebView background thread.
        if (!(activity instanceof MainActivity)) return;
        MainActivity m = (MainActivity) activity;
        m.runOnUiThread(m::escutarCodigoSms);
    }

    // ======================== Partilha ========================
    // Abre o seletor de partilha nativo do Android com o título e o texto indicados.
    @JavascriptInterface
    public void shareContent(String title, String text, String uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        // Only plain text is shared; title, text and uri are folded into extras and nothing is
        // attached as a stream.
        share.setType("text/plain");

        if (!TextUtils.isEmpty(title)) {
            share.putExtra(Intent.EXTRA_SUBJECT, title);
            share.putExtra(Intent.EXTRA_TITLE, title);
        }

        // Example: text "Hi" and uri "x" give "Hi\n\nx"; with empty text only the uri is sent,
        // without the blank-line separator; if both are empty, EXTRA_TEXT is an empty string.
        StringBuilder textoFinal = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            textoFinal.append(text);
        }

        if (!TextUtils.isEmpty(uri)) {
            if (textoFinal.length() > 0) {
                textoFinal.append("\n\n");
            }
            textoFinal.append(uri);
        }

        share.putExtra(Intent.EXTRA_TEXT, textoFinal.toString());

        Intent chooser = Intent.createChooser(
            share,
            activity.getString(R.string.share_chooser_title)
        );

        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A missing chooser or any other start failure is only logged, and the page receives no
        // error.
        try {
            activity.startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "Falha a abrir seletor de partilha", e);
        }
    }

    // Define a partilha pendente; a anterior, se existir, é libertada.
    void definirPartilha(PartilhaRecebida p) {
        // The old value is read before it is overwritten so that its fechar runs after the new one
        // is in place; passing null only releases the current share.
        PartilhaRecebida anterior = partilha;
        partilha = p;
        if (anterior != null) anterior.fechar();
    }

    boolean temPartilha() { return partilha != null; }

    // Metadados da partilha pendente (JSON) ou null se não houver. Não transfere bytes.
    @JavascriptInterface
    public String partilhaPendente() {
        // Copied to a local so that a concurrent definirPartilha cannot switch the field to null
        // between the check and the call.
        PartilhaRecebida p = partilha;
        return p == null ? null : p.json();
    }

    // Um bloco do ficheiro partilhado, ou null se não houver partilha.
    @JavascriptInterface
    public String partilhaLer(int indice, long posicao, int tamanho) {
        PartilhaRecebida p = partilha;
        // Index, position and size are passed unchanged to PartilhaRecebida, with the activity as
        // context.
        return p == null ? null : p.ler(activity, indice, posicao, tamanho);
    }

    // Descarta a partilha pendente.
    @JavascriptInterface
    public void partilhaLimpar() {
        // Going through definirPartilha makes sure fechar is called on the held share rather than
        // the share simply being dropped.
        definirPartilha(null);
    }
    
    @JavascriptInterface
    public String getFCMToken() {
        return fcmToken.get();
    }
    
    // ======================== Som de chamada ========================
    
    @JavascriptInterface
    public void definirVolumeChamada(String tipo) {
        // Maps the page's label to an audio stream: "toque" to ring, "chamada" to voice call, and
        // anything else, including null, to the default stream, which hands the volume keys back
        // to the system's choice.
        int stream;
        if ("toque".equals(tipo)) {
            stream = AudioManager.STREAM_RING;
        } else if ("chamada".equals(tipo)) {
            stream = AudioManager.STREAM_VOICE_CALL;
        } else {
            stream = AudioManager.USE_DEFAULT_STREAM_TYPE;
        }
        // setVolumeControlStream chooses which stream the hardware volume keys adjust while this
        // activity is in front, so it is applied on the UI thread.
        activity.runOnUiThread(() -> activity.setVolumeControlStream(stream));
    }

    @JavascriptInterface
    public void definirSaidaChamada(String modo) {
        // The mode string is passed unchanged to SaidaChamada on the UI thread.
        activity.runOnUiThread(() -> SaidaChamada.definir(activity, modo));
    }

    // ======================== Toque de chamada ========================
    // O toque é tocado nativamente pela ToqueChamada.
    @JavascriptInterface
    public void tocarToqueChamada() {
        activity.runOnUiThread(() -> ToqueChamada.tocar(activity));
    }

    @JavascriptInterface
    public void pararToqueChamada() {
        activity.runOnUiThread(ToqueChamada::parar);
    }

    @JavascriptInterface
    public void tocarBip(String slot) {
        // A null slot falls back to "receber"; any other value goes to SonsBip as it is.
        String som = slot == null ? "receber" : slot;
        activity.runOnUiThread(() -> SonsBip.tocar(activity, som));
    }

    @JavascriptInterface
    public void tocarBipImportante(int duracaoSegundos) {
        // The duration is forwarded unchanged; SonsBip.pararImportante in limparSessoes is what
        // stops it.
        activity.runOnUiThread(() -> SonsBip.tocarImportante(activity, duracaoSegundos));
    }

    // ======================== Serviço de sessão de mídia ========================
    // A web envia o estado (JSON); a SessaoMediaService trata do resto.

    @JavascriptInterface
    public void sessaoChamada(String json) {
        // Empty or invalid JSON reaches the service as null (see lerJson), and the renderer
        // priority is recomputed afterwards because the session state may have changed.
        SessaoMediaService.actualizarChamada(activity, lerJson(json));
        ajustarPrioridadeRenderizador();
    }

    @JavascriptInterface
    public void sessaoAudio(String json) {
        // Same flow as sessaoChamada, for the audio session.
        SessaoMediaService.actualizarAudio(activity, lerJson(json));
        ajustarPrioridadeRenderizador();
    }

    // Pára toques, bips, sessões e repõe o volume e a saída de áudio.
    void limparSessoes() {
        // Unlike definirVolumeChamada, this method calls setVolumeControlStream directly, so it
        // runs on whatever thread calls limparSessoes.
        ToqueChamada.parar();
        SonsBip.pararImportante();
        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        SaidaChamada.repor();
        // The early return skips only pararTudo and the priority change; tones, bips, volume and
        // output are reset in every case.
        if (!SessaoMediaService.temSessao()) return;
        SessaoMediaService.pararTudo(activity);
        ajustarPrioridadeRenderizador();
    }

    // Converte o estado enviado pela web; null, vazio, "null" ou inválido dão null.
    private static JSONObject lerJson(String json) {
        // The text "null" parses as JSON but is not an object, so it is mapped to null before
        // parsing is tried.
        if (json == null || json.isEmpty() || "null".equals(json)) return null;
        // Arrays and malformed text throw here, and the error is logged rather than passed on to
        // the page.
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            Log.w(TAG, "Estado de sessão inválido", e);
            return null;
        }
    }

    // Com sessão de mídia activa, o renderer mantém a prioridade IMPORTANT mesmo
    // quando não está visível; sem sessão, essa prioridade é dispensada fora de vista.
    private void ajustarPrioridadeRenderizador() {
        // setRendererPriorityPolicy exists from API 26 (O) onward; on older versions nothing is
        // changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // The session state is sampled now and captured by the lambda, so the posted task applies
        // this value even if the state changes before the task runs.
        boolean temSessao = SessaoMediaService.temSessao();
        // The second argument, waivedWhenNotVisible, is true only when there is no session.
        webView.post(() -> webView.setRendererPriorityPolicy(
            WebView.RENDERER_PRIORITY_IMPORTANT, !temSessao));
    }

    // Entrega à WebView uma acção vinda dos controlos nativos. `valor` é opcional (ou null).
    void executarAcaoNativa(String alvo, String acao, String valor) {
        // The function is called only if the page defines it, and a throw inside it is logged in
        // the page rather than reported here. A null valor becomes JavaScript null, not the string
        // "null".
        String js = "try{window.__sytarenAcaoNativa&&window.__sytarenAcaoNativa("
            + JSONObject.quote(alvo) + ","
            + JSONObject.quote(acao) + ","
            + (valor == null ? "null" : JSONObject.quote(valor)) + ");}catch(e){console.warn(e);}";
        // Posted because evaluateJavascript must run on the WebView's thread, and this method can
        // be called from any thread.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    // Avisa a web de uma novidade recebida por push.
    void avisarNovidadePush(String thokHashid, String operacao) {
        // JSONObject.quote turns each value into a JS string literal, and a null field becomes JS
        // null, so the page receives an object such as {thok_hashid:"abc",tipo:null}.
        String js = "try{window.__sytarenNovidadePush&&window.__sytarenNovidadePush({thok_hashid:"
            + (thokHashid == null ? "null" : JSONObject.quote(thokHashid))
            + ",tipo:" + (operacao == null ? "null" : JSONObject.quote(operacao)) + "});}catch(e){console.warn(e);}";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    @JavascriptInterface
    public void terminarSessao() {
        // The session and notification work goes to the UI thread, while the cache deletion below
        // runs at once on the bridge thread, so it can finish before the UI part does.
        activity.runOnUiThread(() -> {
            // Só pára o serviço se houver sessão activa.
            if (SessaoMediaService.temSessao()) {
                SessaoMediaService.pararTudo(activity);
                ajustarPrioridadeRenderizador();
            }
            // Remove todas as notificações da app.
            NotificationManager nm =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app posted, not only the ones tied to the
            // session.
            if (nm != null) nm.cancelAll();
        });
        // Apaga as capturas guardadas na cache.
        apagarConteudo(new File(activity.getCacheDir(), "captures"));
    }

    // Apaga o CONTEÚDO de um directório (não o próprio).
    private static void apagarConteudo(File dir) {
        // listFiles returns null when dir is missing or is not a directory, so a missing captures
        // folder leaves nothing to do.
        File[] filhos = dir.listFiles();
        if (filhos == null) return;
        for (File f : filhos) {
            // Subdirectories are emptied first because File.delete fails on a non-empty directory;
            // a failed delete is logged and the loop carries on.
            if (f.isDirectory()) apagarConteudo(f);
            if (!f.delete()) Log.w(TAG, "Não foi possível apagar " + f.getName());
        }
    }

    /**
     * Each write is wrapped so that its exception is logged instead of escaping the task; tasks on
     * the single GRAVACOES thread run in the order they were submitted.
     */
    private void gravar(String descricao, Runnable trabalho) {
        GRAVACOES.execute(() -> {
            try {
                trabalho.run();
            } catch (Exception e) {
                Log.w(TAG, "Falha a espelhar " + descricao, e);
            }
        });
    }

    // Espelha uma sessão Megolm inbound no armazenamento nativo.
    @JavascriptInterface
    public void guardarSessaoInbound(String chatId, String sessionJson) {
        // A missing chat id or a null JSON is rejected before the store is looked up; an empty
        // sessionJson is still passed on.
        if (chatId == null || chatId.isEmpty() || sessionJson == null) return;
        // The store is obtained on the calling thread, and only the write itself is queued on
        // GRAVACOES.
        MegolmSessionStore store = MegolmSessionStore.obter(activity);
        gravar("sessão Megolm", () -> store.guardar(chatId, sessionJson));
    }

    // Espelha a conta Olm (`pickled`) no armazenamento nativo.
    @JavascriptInterface
    public void guardarContaOlm(String deviceId, String userId, String pickled) {
        // All three values must be non-empty; the store call takes userId first, the reverse of
        // this method's parameter order.
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(pickled)) return;
        MegolmSessionStore store = MegolmSessionStore.obter(activity);
        gravar("a conta Olm", () -> store.guardarConta(userId, deviceId, pickled));
    }

    // Espelha as sessões Olm no armazenamento nativo.
    @JavascriptInterface
    public void guardarSessoesOlm(String userId, String deviceId, String sessoes) {
        // sessoes is not checked, so null or empty values are passed through to the store.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId)) return;
        MegolmSessionStore store = MegolmSessionStore.obter(activity);
        gravar("sessões Olm", () -> store.guardarSessoesOlm(userId, deviceId, sessoes));
    }

    @JavascriptInterface
    public void registerFCMTokenCallback(String callbackName) {
        if (TextUtils.isEmpty(callbackName)) return;
        
        // The fetch result arrives asynchronously; a successful token is cached first, so later
        // getFCMToken calls return it.
        FcmTokenProvider.fetchToken((token, error) -> {
            if (token != null) {
                fcmToken.set(token);
            }
            
            // Builds window['name'](token) with the token in single quotes, escaping backslashes
            // before quotes so the added backslashes are not doubled; for example a'b becomes
            // 'a\'b'. A failed fetch calls the callback with null.
            String js = "try{window['" + callbackName + "'] && window['" + callbackName + "']("
                + (token == null ? "null" : "'" + token.replace("\\", "\\\\").replace("'", "\\'") + "'")
                + ");}catch(e){console.warn(e);}";
            
            webView.post(() -> webView.evaluateJavascript(js, null));
        });
    }
    
    // ======================== Downloads ========================
    
    @JavascriptInterface
    public void processBlobDownload(String dataUrl, String mimeType, String fileNameHint) {
        // Only data: URLs are accepted; anything else is dropped without notice.
        if (dataUrl == null || !dataUrl.startsWith("data:")) return;
        String mt = (mimeType == null || mimeType.isEmpty()) ? "application/octet-stream" : mimeType;
        // With an empty URL, guessFileName derives the name from fileNameHint, handled as a
        // Content-Disposition value, and from the MIME type.
        String name = URLUtil.guessFileName("", fileNameHint, mt);
        salvarDataUrlComoFicheiro(dataUrl, mt, name);
    }

    // Igual ao processBlobDownload mas com o nome já decidido pela web.
    @JavascriptInterface
    public void processBlobDownloadComNome(String dataUrl, String mimeType, String nome) {
        if (dataUrl == null || !dataUrl.startsWith("data:")) return;
        String mt = (mimeType == null || mimeType.isEmpty()) ? "application/octet-stream" : mimeType;
        // The given name is used as it is; a null or empty name is replaced by a timestamped one
        // in salvarDataUrlComoFicheiro.
        salvarDataUrlComoFicheiro(dataUrl, mt, nome);
    }

    // ---- Downloads por BLOCOS ----
    // A web envia o conteúdo em base64, bloco a bloco, para o ficheiro aberto em
    // descargaIniciar; a pasta é escolhida pela extensão (ver categoriaPorNome).

    @JavascriptInterface
    public String descargaIniciar(String nome, String mimeType) {
        // Missing inputs get defaults: octet-stream as the type and ficheiro_<millis> as the name,
        // such as ficheiro_123, which has no extension and so lands in Documentos.
        String mt = (mimeType == null || mimeType.isEmpty()) ? "application/octet-stream" : mimeType;
        String n = (nome == null || nome.isEmpty()) ? ("ficheiro_" + System.currentTimeMillis()) : nome;
        String categoria = categoriaPorNome(n);
        try {
            OutputStream os;
            Uri item = null;
            File ficheiro = null;
            // From API 29 (Q) the file is created through MediaStore under
            // Downloads/SytaRen/<categoria>/ with IS_PENDING=1, which hides it until
            // descargaConcluir clears the flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, n);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mt);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/SytaRen/" + categoria + "/");
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri col = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                item = activity.getContentResolver().insert(col, cv);
                // A null insert or a null stream means no token is created, and the page receives
                // null.
                if (item == null) return null;
                OutputStream o = activity.getContentResolver().openOutputStream(item);
                // The inserted row is deleted when no stream can be opened, so no empty pending
                // entry is left behind.
                if (o == null) { activity.getContentResolver().delete(item, null, null); return null; }
                // A 1 << 20 byte (1 MiB) buffer collects chunks before they reach the underlying
                // stream.
                os = new BufferedOutputStream(o, 1 << 20);
            } else {
                // Below API 29 the file goes straight into the public Downloads folder; the result
                // of mkdirs is ignored, and a failure only shows up when the stream is opened.
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "SytaRen/" + categoria);
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // ficheiroEmPasta throws for names such as "../x" that resolve outside dir, and
                // the catch below turns that into a null result.
                ficheiro = ficheiroEmPasta(dir, n);
                os = new BufferedOutputStream(new FileOutputStream(ficheiro), 1 << 20);
            }
            // The random UUID is the handle the page must pass to descargaBloco, descargaConcluir
            // or descargaCancelar.
            String token = UUID.randomUUID().toString();
            descargas.put(token, new DescargaEmCurso(os, item, ficheiro, n));
            return token;
        } catch (Exception e) {
            Log.e(TAG, "descargaIniciar falhou", e);
            return null;
        }
    }

    @JavascriptInterface
    public boolean descargaBloco(String token, String base64) {
        // Unknown, finished or cancelled tokens return false without writing anything.
        DescargaEmCurso d = token == null ? null : descargas.get(token);
        if (d == null || base64 == null) return false;
        try {
            // Each chunk is decoded separately, so every chunk must be complete base64 on its own;
            // invalid input throws and cancels the download.
            d.os.write(Base64.decode(base64, Base64.DEFAULT));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "descargaBloco falhou", e);
            // The download is cancelled and its partial file deleted, so later chunks for this
            // token return false.
            descargaCancelar(token);
            activity.runOnUiThread(() -> Toast.makeText(activity,
                "Não foi possível guardar o ficheiro.", Toast.LENGTH_SHORT).show());
            return false;
        }
    }

    @JavascriptInterface
    public boolean descargaConcluir(String token) {
        // remove takes the entry out first, so a second call with the same token returns false and
        // cannot close the stream twice.
        DescargaEmCurso d = token == null ? null : descargas.remove(token);
        if (d == null) return false;
        boolean ok = false;
        try {
            // close flushes the buffer, and only after that is the file made visible.
            d.os.close();
            if (d.item != null) {
                ContentValues cv = new ContentValues();
                // Clearing IS_PENDING publishes the MediaStore entry.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                activity.getContentResolver().update(d.item, cv, null, null);
            } else if (d.ficheiro != null) {
                // Below API 29, a media-scanner broadcast asks the system to index the new file.
                Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scan.setData(Uri.fromFile(d.ficheiro));
                activity.sendBroadcast(scan);
            }
            ok = true;
        } catch (Exception e) {
            Log.e(TAG, "descargaConcluir falhou", e);
            // On failure, the partial entry or file is removed.
            apagarDescarga(d);
        }
        // ok is copied into an effectively final local so the lambda can capture it.
        boolean ok2 = ok;
        activity.runOnUiThread(() -> Toast.makeText(activity,
            ok2 ? ("Download concluído: " + d.nome) : "Não foi possível guardar o ficheiro.",
            Toast.LENGTH_SHORT).show());
        // The page gets the same outcome that the toast reports.
        return ok;
    }

    @JavascriptInterface
    public void descargaCancelar(String token) {
        DescargaEmCurso d = token == null ? null : descargas.remove(token);
        if (d == null) return;
        // Close errors are ignored because the file is deleted next anyway.
        try { d.os.close(); } catch (Exception ignored) {}
        apagarDescarga(d);
    }

    // Ficheiro `nome` dentro de `dir`; recusa nomes que apontem para fora da pasta.
    private static File ficheiroEmPasta(File dir, String nome) throws IOException {
        File f = new File(dir, nome);
        // The separator is appended so a sibling such as Fotos2 does not count as inside Fotos;
        // canonical paths resolve ".." and symbolic links before the prefix test.
        String base = dir.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base)) {
            throw new IOException("Nome de ficheiro inválido: " + nome);
        }
        return f;
    }

    private void apagarDescarga(DescargaEmCurso d) {
        try {
            // Deletes the MediaStore row on API 29 and above, or the plain file otherwise; errors
            // are swallowed because this runs only on cleanup paths.
            if (d.item != null) activity.getContentResolver().delete(d.item, null, null);
            else if (d.ficheiro != null) d.ficheiro.delete();
        } catch (Exception ignored) {}
    }

    // Subpasta de destino pela extensão do nome.
    static String categoriaPorNome(String nome) {
        // Example: "Foto.JPG" gives "Fotos" after lower-casing with Locale.ROOT, which avoids
        // locale-specific case rules; "arquivo" and "nome." have no usable extension and give
        // "Documentos".
        if (nome == null) return "Documentos";
        int p = nome.lastIndexOf('.');
        if (p < 0 || p == nome.length() - 1) return "Documentos";
        // Only the text after the last dot counts, so "a.tar.gz" is judged by "gz" and falls to
        // Documentos.
        switch (nome.substring(p + 1).toLowerCase(Locale.ROOT)) {
            case "jpg": case "jpeg": case "png": case "gif": case "webp":
            case "heic": case "heif": case "svg": case "bmp":
                return "Fotos";
            case "mp4": case "mov": case "m4v": case "webm": case "avi":
            case "mkv": case "3gp":
                return "Videos";
            case "mp3": case "ogg": case "opus": case "m4a": case "wav":
            case "flac": case "aac":
                return "Audios";
            case "apk":
                return "APKs";
            default:
                return "Documentos";
        }
    }

    /**
     * Holds one open chunked download; exactly one of item and ficheiro is set, depending on the
     * API level at descargaIniciar.
     */
    private static final class DescargaEmCurso {
        final OutputStream os;
        final Uri item;          // MediaStore, API >= 29
        final File ficheiro;     // API < 29
        final String nome;
        DescargaEmCurso(OutputStream os, Uri item, File ficheiro, String nome) {
            this.os = os; this.item = item; this.ficheiro = ficheiro; this.nome = nome;
        }
    }

    /**
     * The whole save, including base64 decoding and the write, runs on the UI thread, so the
     * toasts can be shown directly from the same code.
     */
    private void salvarDataUrlComoFicheiro(String dataUrl, String mimeType, String fileName) {
        activity.runOnUiThread(() -> {
            try {
                // Everything after the first comma is decoded as base64 whatever the header says;
                // a URL without a comma is ignored and no toast is shown.
                int comma = dataUrl.indexOf(',');
                if (comma < 0) return;
                byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
                // The same null-or-empty fallback as descargaIniciar applies, since
                // processBlobDownloadComNome can pass null.
                String name = (fileName == null || fileName.isEmpty()) ? ("ficheiro_" + System.currentTimeMillis()) : fileName;
                // Downloads/SytaRen/<subpasta>, com a subpasta escolhida pela extensão.
                String categoria = categoriaPorNome(name);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/SytaRen/" + categoria + "/");
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    Uri item = activity.getContentResolver().insert(collection, values);
                    // Throwing here reaches the outer catch, which logs the error and shows the
                    // failure toast.
                    if (item == null) throw new IOException("MediaStore insert falhou");
                    try (OutputStream os = activity.getContentResolver().openOutputStream(item)) {
                        if (os != null) os.write(bytes);
                    } catch (IOException e) {
                        // Sem o ficheiro escrito, a linha pendente não fica escondida no MediaStore.
                        activity.getContentResolver().delete(item, null, null);
                        throw e;
                    }
                    // values is reused, and clearing it makes the update change only IS_PENDING.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    activity.getContentResolver().update(item, values, null, null);
                } else {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SytaRen/" + categoria);
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    // Rejects names that would resolve outside dir; the IOException reaches the
                    // outer catch.
                    File out = ficheiroEmPasta(dir, name);
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        fos.write(bytes);
                    }
                    Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scan.setData(Uri.fromFile(out));
                    activity.sendBroadcast(scan);
                }
                Toast.makeText(activity, "Download concluído: " + name, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(TAG, "salvarDataUrlComoFicheiro falhou", e);
                Toast.makeText(activity, "Não foi possível guardar o ficheiro.", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    // ======================== Notificações — E2EE ========================

    void tentarDecifrar(String salaId, String eventoId, String ciphertext, long timeoutMs, ResultadoCallback callback) {
        // Each request gets a fresh UUID, so concurrent answers are matched to the right callback
        // in pendentes.
        String pedidoId = UUID.randomUUID().toString();
        // The injected function answers null when window.SytarenE2ee or decifrarParaNotificacao is
        // absent, when the promise rejects, or when the call throws synchronously; otherwise it
        // forwards the resolved value r. All arguments are quoted with JSONObject.quote.
        executarComTimeout(pedidoId,
            "(function(){try{if(!window.SytarenE2ee||!window.SytarenE2ee.decifrarParaNotificacao){AndroidBridge.onDecryptResult("
            + JSONObject.quote(pedidoId) + ",null);return;}"
            + "window.SytarenE2ee.decifrarParaNotificacao(" + JSONObject.quote(salaId) + "," + JSONObject.quote(eventoId)
            + "," + JSONObject.quote(ciphertext) + ").then(function(r){AndroidBridge.onDecryptResult("
            + JSONObject.quote(pedidoId) + ",r);}).catch(function(){AndroidBridge.onDecryptResult("
            + JSONObject.quote(pedidoId) + ",null);});"
            + "}catch(e){AndroidBridge.onDecryptResult(" + JSONObject.quote(pedidoId) + ",null);}})();",
            timeoutMs, callback);
    }

    // Pede à web o texto em claro para a notificação (plaintextParaNotificacao).
    void tentarDecifrarEmBruto(String conversa, String remetente, String corpo, long timeoutMs, ResultadoCallback callback) {
        String pedidoId = UUID.randomUUID().toString();
        // Same pattern as tentarDecifrar, calling plaintextParaNotificacao with the conversation,
        // the sender and the body.
        executarComTimeout(pedidoId,
            "(function(){try{if(!window.SytarenE2ee||!window.SytarenE2ee.plaintextParaNotificacao){AndroidBridge.onDecryptResult("
            + JSONObject.quote(pedidoId) + ",null);return;}"
            + "window.SytarenE2ee.plaintextParaNotificacao(" + JSONObject.quote(conversa) + "," + JSONObject.quote(remetente)
            + "," + JSONObject.quote(corpo) + ").then(function(r){AndroidBridge.onDecryptResult("
            + JSONObject.quote(pedidoId) + ",r);}).catch(function(){AndroidBridge.onDecryptResult("
            + JSONObject.quote(pedidoId) + ",null);});"
            + "}catch(e){AndroidBridge.onDecryptResult(" + JSONObject.quote(pedidoId) + ",null);}})();",
            timeoutMs, callback);
    }

    /**
     * Sends a reply through the page's responderNotificacao; a truthy outcome is reduced to '1'
     * and anything else to null, so the callback gets either "1" or null.
     */
    void tentarResponder(String grupoHashid, String grupoId, String texto, String clientUuid, long timeoutMs, ResultadoCallback callback) {
        String pedidoId = UUID.randomUUID().toString();
        executarComTimeout(pedidoId,
            "(function(){try{if(!window.SytarenE2ee||!window.SytarenE2ee.responderNotificacao){AndroidBridge.onDecryptResult("
            + JSONObject.quote(pedidoId) + ",null);return;}"
            + "window.SytarenE2ee.responderNotificacao(" + JSONObject.quote(grupoHashid) + "," + JSONObject.quote(grupoId)
            + "," + JSONObject.quote(texto) + "," + JSONObject.quote(clientUuid) + ").then(function(ok){AndroidBridge.onDecryptResult("
            + JSONObject.quote(pedidoId) + ",ok?'1':null);}).catch(function(){AndroidBridge.onDecryptResult("
            + JSONObject.quote(pedidoId) + ",null);});"
            + "}catch(e){AndroidBridge.onDecryptResult(" + JSONObject.quote(pedidoId) + ",null);}})();",
            timeoutMs, callback);
    }

    private void executarComTimeout(String pedidoId, String js, long timeoutMs, ResultadoCallback callback) {
        // The callback is registered before the JS is posted, so an answer can never arrive for an
        // id that is not yet known.
        pendentes.put(pedidoId, callback);
        // Whichever of the timeout and onDecryptResult removes the entry first delivers the
        // result; the other finds null and does nothing, so each callback runs once. On timeout it
        // runs on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ResultadoCallback cb = pendentes.remove(pedidoId);
            if (cb != null) cb.onResultado(null);
        }, timeoutMs);
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
    
    @JavascriptInterface
    public void onDecryptResult(String pedidoId, String result) {
        // Runs on the JavaScript bridge thread, not the main thread; late answers after a timeout,
        // and unknown ids, are ignored.
        ResultadoCallback cb = pendentes.remove(pedidoId);
        if (cb != null) cb.onResultado(result);
    }
    
    @JavascriptInterface
    public boolean isAndroidApp() {
        // Always true, so the page can detect the native wrapper whenever this bridge is present.
        return true;
    }
}
