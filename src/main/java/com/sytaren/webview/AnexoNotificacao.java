package com.sytaren.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decifra e prepara o conteúdo rico de uma mensagem recebida por push, para o
 * nativo mostrar a pré-visualização (texto, miniatura, tipo) na notificação.
 * <p>
 * Obtém o envelope da mensagem do servidor com os cookies de sessão da
 * {@code WebView}; a miniatura, quando existe, vem dentro do conteúdo decifrado.
 * <p>
 * É bloqueante: deve correr numa thread de fundo.
 */
final class AnexoNotificacao {

    private static final String TAG = "SytaRenAnexoNotif";

    /** Lado, em píxeis, do ícone gerado quando não há miniatura. */
    private static final int LADO_ICONE = 192;
    private static final String PREFIXO_JPEG = "data:image/jpeg;base64,";
    /** Tamanho máximo, em caracteres, aceite para a miniatura em data URL. */
    private static final int TAMANHO_MAXIMO_MINIATURA = 200 * 1024;
    /** Dimensão máxima, em píxeis, aceite para a miniatura. */
    private static final int LADO_MAXIMO_MINIATURA = 2048;
    /** Tamanho máximo, em bytes, aceite para a resposta do envelope. */
    private static final int RESPOSTA_MAXIMA = 512 * 1024;

    static final class Resultado {
        /** Pré-visualização de texto a mostrar na linha da mensagem. */
        String texto;
        /** Ícone/miniatura a usar como ícone grande; {@code null} se não houver. */
        Bitmap icone;
        /** Se {@code true}, a miniatura é real e entra no estilo de imagem expandida. */
        boolean imagemGrande;
        /** Miniatura validada do conteúdo, ou {@code null} se não houver. */
        Bitmap miniatura;
        /** {@code true} para mensagem de voz. */
        boolean voz;
    }

    private AnexoNotificacao() {}

    /**
     * Calcula a pré-visualização e o ícone de uma mensagem. Bloqueante.
     *
     * @param identificador identificador da conversa usado no URL do envelope
     * @param mensagemId    id da mensagem (para o envelope)
     * @param conversa      conversa usada na chave da sessão e na decifra em bruto
     * @param remetentePadrao remetente usado se o envelope não o trouxer
     * @param tipoInicial   tipo de reserva, usado se o envelope não o trouxer
     * @param timeoutMs     tempo máximo para a decifra em bruto
     */
    static Resultado obter(Context context, String identificador, String mensagemId,
                           String conversa, String remetentePadrao, String tipoInicial, long timeoutMs) {
        Resultado r = new Resultado();

        JSONObject env = buscar(identificador, mensagemId);
        // Falls back to tipoInicial when the envelope is missing or has no type, so tipo can still
        // be null if both are absent.
        String tipo = (env != null && texto(env, "tipo") != null) ? texto(env, "tipo") : tipoInicial;

        if (env != null) {
            String corpo = texto(env, "corpo") != null ? texto(env, "corpo") : "";
            if (env.optBoolean("criptografada")) {
                String aparelho = texto(env, "remetente_dispositivo_id") != null
                    ? texto(env, "remetente_dispositivo_id") : remetentePadrao;
                // A null device id becomes "", so the session key below takes the form
                // "conversa::sessionId" instead of failing.
                String plano = decifrar(context, conversa, aparelho == null ? "" : aparelho, corpo, timeoutMs);
                if (plano != null) {
                    preencher(r, plano, tipo);
                }
            } else {
                // Mensagem não cifrada: o corpo vem em claro no envelope.
                if ("texto".equals(tipo)) {
                    r.texto = corpo;
                } else {
                    // With an empty body the file name is shown, and that can be null when the
                    // envelope has no name either.
                    r.texto = corpo.isEmpty() ? texto(env, "nome_ficheiro") : corpo;
                    r.icone = iconeDoFicheiro(texto(env, "nome_ficheiro"), tipo, false);
                }
            }
        }

        // Reserva: se há tipo de ficheiro mas não obtivemos ícone (envelope em
        // falta, miniatura ausente, erro, etc.), mostra pelo menos o ícone do tipo.
        if (r.icone == null && tipo != null && !"texto".equals(tipo)) {
            // An empty name yields no extension, so the colour and glyph come from the type alone.
            r.icone = iconeDoFicheiro("", tipo, false);
        }
        return r;
    }

    /**
     * Glifo a acrescentar ao título conforme o tipo da mensagem.
     *
     * @param voz {@code true} para mensagem de voz (microfone).
     */
    static String prefixo(String tipo, boolean voz) {
        if (tipo == null) return "";
        switch (tipo) {
            // Mensagem de voz: microfone; outro áudio: nota musical.
            case "audio":
                if (voz) return "\uD83C\uDFA4 "; // microfone
                return "\uD83C\uDFB5 ";
            case "imagem":  return "\uD83D\uDCF7 ";  // máquina fotográfica
            case "video":   return "\uD83C\uDFA5 ";  // câmara de filmar
            case "album":   return "\uD83D\uDDBC\uFE0F ";     // quadro com imagem
            case "ficheiro": return "\uD83D\uDCC4 ";  // página com texto
            default:        return "";
        }
    }

    // ── obtenção e decifra ────────────────────────────────────────────────────

    /** GET ao envelope da mensagem, autenticado com os cookies da WebView. */
    private static JSONObject buscar(String identificador, String mensagemId) {
        HttpURLConnection ligacao = null;
        try {
            String cookies = CookieManager.getInstance().getCookie(BuildConfig.SITE_URL);
            // Without session cookies the request would not be authenticated, so no network call
            // is made.
            if (cookies == null || cookies.isEmpty()) return null;
            URL url = new URL(BuildConfig.SITE_URL + "/thok/" + identificador + "/mensagens/"
                + mensagemId + "/notificacao");
            ligacao = (HttpURLConnection) url.openConnection();
            ligacao.setRequestProperty("Accept", "application/json");
            ligacao.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            ligacao.setRequestProperty("Cookie", cookies);
            // A redirect is reported as a non-200 code and gives null instead of being followed.
            ligacao.setInstanceFollowRedirects(false);
            ligacao.setConnectTimeout(6000);
            ligacao.setReadTimeout(6000);
            int codigo = ligacao.getResponseCode();
            if (codigo != HttpURLConnection.HTTP_OK) { Log.d(TAG, "envelope HTTP " + codigo); return null; }
            try (InputStream fluxo = ligacao.getInputStream()) {
                ByteArrayOutputStream saida = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int lido;
                while ((lido = fluxo.read(buffer)) != -1) {
                    saida.write(buffer, 0, lido);
                    // The limit is checked after each chunk, so up to one 8 KiB buffer past 512
                    // KiB is read before giving up.
                    if (saida.size() > RESPOSTA_MAXIMA) return null;
                }
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return new JSONObject(new String(saida.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException | RuntimeException erro) {
            Log.w(TAG, "Falha ao buscar o envelope da mensagem", erro);
            return null;
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (ligacao != null) ligacao.disconnect();
        }
    }

    /**
     * Decifra o blob {@code ciphertext}. Estratégia em três tentativas:
     * (1) com as sessões já guardadas no armazém nativo;
     * (2) se falhar, actualiza as chaves da conversa e tenta de novo;
     * (3) por fim, pede a decifra à WebView activa, esperando até ao tempo limite.
     */
    private static String decifrar(Context context, String conversa, String remetente,
                                   String corpo, long timeoutMs) {
        // 1) caminho nativo rápido (sem a WebView).
        String nativo = decifrarNativo(context, conversa, remetente, corpo);
        if (nativo != null) return nativo;

        // 2) actualiza as chaves da conversa e tenta de novo (ainda sem a WebView).
        ChavesConversa.buscar(context);
        nativo = decifrarNativo(context, conversa, remetente, corpo);
        if (nativo != null) return nativo;

        // 3) último recurso: decifra através da WebView.
        WebAppInterface wai = WebAppInterface.obterInstanciaActiva();
        if (wai == null) return null;
        // The latch turns the WebView callback into a blocking wait on this background thread.
        final CountDownLatch fecho = new CountDownLatch(1);
        // The callback may run on another thread, so the result is passed through an atomic
        // reference.
        final AtomicReference<String> resultado = new AtomicReference<>();
        wai.tentarDecifrarEmBruto(conversa, remetente, corpo, timeoutMs, texto -> {
            resultado.set(texto);
            fecho.countDown();
        });
        try {
            // This waits one second longer than the WebView timeout, so a late callback can still
            // arrive. On timeout or interrupt, whatever has been set so far is returned, usually
            // null.
            fecho.await(timeoutMs + 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException erro) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        return resultado.get();
    }

    /**
     * Tenta decifrar nativamente um blob Megolm {@code {session_id, ciphertext}} com a
     * sessão guardada para a conversa, o remetente e o {@code session_id}. Devolve o
     * plaintext, ou {@code null} se a sessão não está disponível ou a decifra falhou.
     */
    private static String decifrarNativo(Context context, String conversa, String remetente,
                                         String corpo) {
        try {
            JSONObject env = new JSONObject(corpo);
            String sessaoId = texto(env, "session_id");
            String cifra = texto(env, "ciphertext");
            if (sessaoId == null || cifra == null) return null;
            String pickle = MegolmSessionStore.obter(context)
                    .obterPickle(conversa + ":" + remetente + ":" + sessaoId);
            if (pickle == null) return null; // sessão não guardada
            return MegolmDecoder.decrypt(pickle, cifra);
        } catch (JSONException | RuntimeException erro) {
            // Any runtime failure in the lookup or the decryption counts as "cannot decrypt
            // natively", so the next strategy is tried.
            return null; // corpo não-JSON / dado inválido
        }
    }

    // ── preenchimento a partir do plaintext ───────────────────────────────────

    private static void preencher(Resultado r, String plano, String tipoInformado) {
        JSONObject f;
        try {
            JSONObject candidato = new JSONObject(plano);
            // Only JSON carrying _e2ee_file=true is treated as a file. Any other JSON is shown
            // verbatim as text.
            f = candidato.optBoolean("_e2ee_file") ? candidato : null;
        } catch (JSONException erro) {
            f = null;
        }
        if (f == null) { // texto simples
            r.texto = plano;
            return;
        }

        // Type precedence is plaintext first, then the envelope or initial type, then "ficheiro".
        String tipo = texto(f, "tipo") != null ? texto(f, "tipo") : (tipoInformado != null ? tipoInformado : "ficheiro");
        String corpo = texto(f, "corpo") != null ? texto(f, "corpo").trim() : "";
        String nome = texto(f, "nome_ficheiro") != null ? texto(f, "nome_ficheiro") : "";

        String miniatura = null;
        if ("album".equals(tipo)) {
            JSONArray ficheiros = f.optJSONArray("ficheiros");
            if (ficheiros != null) {
                // For an album, the first item that has a thumbnail is used.
                for (int i = 0; i < ficheiros.length() && miniatura == null; i++) {
                    JSONObject item = ficheiros.optJSONObject(i);
                    if (item != null) miniatura = texto(item, "miniatura");
                }
            }
        } else {
            miniatura = texto(f, "miniatura");
        }

        boolean voz = f.optBoolean("voz", false);
        r.voz = voz;
        // A voice message with no body leaves texto null.
        if (!corpo.isEmpty()) {
            r.texto = corpo;
        } else if (("ficheiro".equals(tipo) || ("audio".equals(tipo) && !voz)) && !nome.isEmpty()) {
            // Sem corpo: para ficheiros e áudio que não é voz, mostra o nome do ficheiro.
            r.texto = nome;
        }

        r.miniatura = miniaturaSegura(miniatura);
        if (r.miniatura != null) {
            r.icone = r.miniatura;
            // Only image, video and album thumbnails use the expanded image style. An audio or
            // file thumbnail becomes just the icon.
            r.imagemGrande = "imagem".equals(tipo) || "video".equals(tipo) || "album".equals(tipo);
        } else {
            r.icone = iconeDoFicheiro(nome, tipo, voz);
        }
    }

    private static String texto(JSONObject o, String campo) {
        // A missing field and an explicit JSON null are both returned as null, so callers can fall
        // back.
        return o.has(campo) && !o.isNull(campo) ? o.optString(campo) : null;
    }

    /** Valida a miniatura recebida antes de a passar à BitmapFactory do sistema. */
    private static Bitmap miniaturaSegura(String miniatura) {
        // The length is checked before decoding. 204800 characters of Base64 decode to at most
        // about 150 KiB. Only JPEG data URLs are accepted.
        if (miniatura == null || miniatura.length() > TAMANHO_MAXIMO_MINIATURA
                || !miniatura.startsWith(PREFIXO_JPEG)) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(miniatura.substring(PREFIXO_JPEG.length()), Base64.DEFAULT);
            BitmapFactory.Options medidas = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels. A 2048×2048
            // ARGB_8888 bitmap is already 16 MiB.
            medidas.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, medidas);
            // Zero or negative dimensions mean the bytes could not be decoded as an image.
            if (medidas.outWidth <= 0 || medidas.outHeight <= 0
                    || medidas.outWidth > LADO_MAXIMO_MINIATURA
                    || medidas.outHeight > LADO_MAXIMO_MINIATURA) {
                return null;
            }
            // This can still return null if the full decode fails.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException ignorada) {
            return null;
        }
    }

    // ── ícone gerado a partir da extensão/tipo ────────────────────────────────

    /**
     * Desenha um ícone de ficheiro (página com canto dobrado) cuja cor reflete a
     * extensão ou o tipo, com um sigilo curto escrito por cima. Notas de voz usam
     * uma nota musical.
     */
    static Bitmap iconeDoFicheiro(String nomeFicheiro, String tipo, boolean voz) {
        int lado = LADO_ICONE;
        String ext = "";
        if (nomeFicheiro != null) {
            int ponto = nomeFicheiro.lastIndexOf('.');
            // A trailing dot gives no extension. "a." gives "", ".pdf" gives "pdf", and
            // "Rel.Final.PDF" gives "pdf".
            if (ponto >= 0 && ponto < nomeFicheiro.length() - 1) {
                ext = nomeFicheiro.substring(ponto + 1).toLowerCase(Locale.ROOT);
            }
        }
        int cor = corDe(ext, tipo);
        // Sigilo: nota musical para voz e áudio; a extensão se for curta; senão um
        // símbolo conforme o tipo.
        String sigilo;
        // Voice takes precedence over any extension.
        if (voz) {
            sigilo = "♪";
        } else if (!ext.isEmpty() && ext.length() <= 4) {
            sigilo = ext.toUpperCase(Locale.ROOT);
        } else if ("audio".equals(tipo)) {
            sigilo = "♪";
        } else if ("video".equals(tipo)) {
            sigilo = "▶";
        } else if ("imagem".equals(tipo) || "album".equals(tipo)) {
            sigilo = "IMG";
        } else {
            sigilo = "•••";
        }

        Bitmap bmp = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Corner radius at 192 px: 34.56 px.
        float r = lado * 0.18f;

        // Fundo: cartão arredondado com a cor em transparência.
        Paint fundo = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An alpha of 28/255 makes the card about 11% opaque.
        fundo.setColor(Color.argb(28, Color.red(cor), Color.green(cor), Color.blue(cor)));
        c.drawRoundRect(new RectF(0, 0, lado, lado), r, r, fundo);

        // Página de ficheiro com canto dobrado, na cor do tipo.
        float pl = lado * 0.24f, pr = lado * 0.76f, pt = lado * 0.14f, pb = lado * 0.86f, dobra = lado * 0.16f;
        Path pagina = new Path();
        pagina.moveTo(pl, pt); pagina.lineTo(pr - dobra, pt); pagina.lineTo(pr, pt + dobra);
        pagina.lineTo(pr, pb); pagina.lineTo(pl, pb); pagina.close();
        Paint corpo = new Paint(Paint.ANTI_ALIAS_FLAG);
        corpo.setColor(cor);
        c.drawPath(pagina, corpo);

        // O canto dobrado, em branco translúcido.
        Path dobrado = new Path();
        dobrado.moveTo(pr - dobra, pt); dobrado.lineTo(pr - dobra, pt + dobra); dobrado.lineTo(pr, pt + dobra); dobrado.close();
        Paint recanto = new Paint(Paint.ANTI_ALIAS_FLAG);
        recanto.setColor(Color.argb(110, 255, 255, 255));
        c.drawPath(dobrado, recanto);

        // Sigilo centrado; letra mais pequena para quatro ou mais caracteres.
        Paint letra = new Paint(Paint.ANTI_ALIAS_FLAG);
        letra.setColor(Color.WHITE);
        letra.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        letra.setTextAlign(Paint.Align.CENTER);
        // "IMG" and "•••" have three characters, so they get the larger size: 30.72 px instead of
        // 24.96 px.
        letra.setTextSize(sigilo.length() >= 4 ? lado * 0.13f : lado * 0.16f);
        Paint.FontMetrics fm = letra.getFontMetrics();
        // Subtracting half of ascent plus descent centres the glyphs vertically on y = 111.36 px.
        // That is below the middle, clear of the folded corner.
        c.drawText(sigilo, lado / 2.0f, lado * 0.58f - (fm.ascent + fm.descent) / 2.0f, letra);
        return bmp;
    }

    /** Cor do ícone de ficheiro por extensão, ou pelo tipo se a extensão não for conhecida. */
    private static int corDe(String ext, String tipo) {
        // An empty or unknown extension matches no case and falls through to the type colours.
        switch (ext) {
            case "pdf": return 0xFFE53935;                                   // vermelho PDF
            case "doc": case "docx": case "odt": case "rtf": case "txt": return 0xFF1E88E5; // azul
            case "xls": case "xlsx": case "ods": case "csv": return 0xFF43A047; // verde folha
            case "ppt": case "pptx": case "odp": return 0xFFFB8C00;        // laranja
            case "zip": case "rar": case "7z": case "tar": case "gz": return 0xFF6D4C41; // castanho
        }
        if ("audio".equals(tipo)) return 0xFF8E24AA;   // roxo
        if ("video".equals(tipo)) return 0xFF00897B;   // verde-azulado
        if ("imagem".equals(tipo) || "album".equals(tipo)) return 0xFF3949AB; // índigo
        return 0xFF546E7A;                              // azul-acinzentado genérico
    }
}
