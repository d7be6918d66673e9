package com.sytaren.webview;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abre as chaves das conversas Megolm sem passar pela WebView.
 *
 * <p>Pede ao servidor os "envelopes" destinados a este dispositivo, abre-os com o
 * código Olm e guarda as sessões de entrada no armazenamento partilhado, sem que o
 * utilizador veja nada.
 */
final class ChavesConversa {

  private static final String TAG = "SytaRenChaves";

  private static final String API_ENVELOPES = BuildConfig.SITE_URL + "/thok/e2ee/envelopes";

  private static final long INTERVALO_MINIMO_MS = 3000;

  private static final int RESPOSTA_MAXIMA = 2 * 1024 * 1024;

  /**
   * Ids of envelopes already opened in this process. Only buscar touches it, under the class lock,
   * so a plain HashSet is enough.
   */
  private static final Set<Long> vistos = new HashSet<>();
  private static long ultimaBusca;

  private ChavesConversa() {}

  /**
   * Pede ao servidor as chaves guardadas para este dispositivo e abre as que ainda
   * não foram abertas.
   *
   * @return {@code true} se abriu alguma chave nova.
   */
  static synchronized boolean buscar(Context contexto) {
    // No máximo uma busca a cada poucos segundos, custe o que custar entrar e sair de conversas.
    long agora = System.currentTimeMillis();
    // The timestamp is stored before any work. A call that finds no account, gets no envelopes or
    // fails still counts toward the 3000 ms window.
    if (agora - ultimaBusca < INTERVALO_MINIMO_MS) return false;
    ultimaBusca = agora;

    MegolmSessionStore store = MegolmSessionStore.obter(contexto);
    MegolmSessionStore.ContaOlm conta = store.contaActiva();
    if (conta == null) return false;

    JSONArray envelopes = pedirEnvelopes(conta.deviceId);
    if (envelopes == null) return false;

    boolean abriuAlguma = false;
    // Última sessão Olm criada nesta ronda, por remetente.
    Map<String, String> assentes = new HashMap<>();
    for (int i = 0; i < envelopes.length(); i++) {
      JSONObject envelope = envelopes.optJSONObject(i);
      if (envelope == null) continue;
      if (!"olm_session_key".equals(envelope.optString("tipo"))) continue;
      long id = envelope.optLong("id", -1);
      // A missing id reads as -1 and is skipped, as is any id already opened.
      if (id < 0 || vistos.contains(id)) continue;
      try {
        if (abrir(store, conta, envelope, assentes)) abriuAlguma = true;
      } catch (JSONException | RuntimeException e) {
        // Um envelope que não abre não pode travar os outros: anda para o seguinte.
        Log.d(TAG, "envelope " + id + " ignorado: " + e.getMessage());
      }
    }
    return abriuAlguma;
  }

  /** Tenta abrir um envelope. Responde se guardou uma chave nova. */
  private static boolean abrir(
      MegolmSessionStore store, MegolmSessionStore.ContaOlm conta,
      JSONObject envelope, Map<String, String> assentes) throws JSONException {

    JSONObject cifrado = new JSONObject(envelope.getString("payload_criptografado"));
    String remetenteIdentityKey = cifrado.getString("remetente_identity_key");

    // Às sessões Olm guardadas deste remetente junta-se, à frente, a que um envelope
    // anterior desta ronda criou, porque um mesmo remetente traz vários envelopes seguidos.
    String existentes = store.obterSessoesOlm(conta.conta, remetenteIdentityKey);
    // Example: stored sessions ["A","B"] plus "C" from an earlier envelope of this round become
    // ["C","A","B"], newest first.
    String daRodada = assentes.get(remetenteIdentityKey);
    if (daRodada != null) {
      JSONArray mistura = new JSONArray().put(daRodada);
      JSONArray antigas = existentes != null ? new JSONArray(existentes) : new JSONArray();
      for (int i = 0; i < antigas.length(); i++) mistura.put(antigas.getString(i));
      existentes = mistura.toString();
    }

    String assentarJson =
        OlmDecoder.abrir(
            existentes,
            conta.pickle,
            remetenteIdentityKey,
            cifrado.getInt("message_type"),
            cifrado.getString("ciphertext"));
    if (assentarJson == null) return false;
    // The id is marked only once decryption worked, so a failed one is retried on the next call.
    // It stays marked even if the payload type below is rejected.
    vistos.add(envelope.getLong("id"));

    JSONObject assentar = new JSONObject(assentarJson);
    // The next envelope from the same sender in this loop must see this session, because it is not
    // yet in the store.
    assentes.put(remetenteIdentityKey, assentar.getString("sessao"));
    JSONObject payload = new JSONObject(assentar.getString("texto"));

    String tipo = payload.optString("type");
    boolean exportada = "megolm_session_key_exported".equals(tipo);
    if (!exportada && !"megolm_session_key".equals(tipo)) return false;

    // Cria a sessão de entrada a partir da chave e confirma que o session_id bate certo.
    String sessionId = payload.getString("session_id");
    String dentro = OlmDecoder.sessaoDeEntrada(payload.getString("session_key"), exportada);
    if (dentro == null) return false;
    JSONObject sessaoEntrada = new JSONObject(dentro);
    // A key whose session id differs from the id it was sent under is dropped.
    if (!sessionId.equals(sessaoEntrada.optString("session_id"))) return false;

    // Exported keys carry the sender device in the payload; direct ones take it from the envelope.
    Object remetenteDispositivo = exportada
        ? payload.get("remetente_dispositivo_id")
        : envelope.get("remetente_dispositivo_id");

    // The key is thok_id:device:session_id. Only an absent entry is written, so a repeat returns
    // false and does not count as new.
    boolean guardou = store.guardarSeAusente(
        payload.get("thok_id").toString() + ":" + remetenteDispositivo + ":" + sessionId,
        sessaoEntrada.getString("pickle"));

    if (guardou) {
      Log.d(TAG, "chave de conversa aberta sem WebView (thok " + payload.get("thok_id") + ")");
    }
    return guardou;
  }

  /** Lê a lista de envelopes em espera, com a mesma sessão que a WebView usa. */
  private static JSONArray pedirEnvelopes(String deviceId) {
    HttpURLConnection ligacao = null;
    try {
      CookieManager cookies = CookieManager.getInstance();
      String cookie = cookies.getCookie(BuildConfig.SITE_URL);
      // Without a cookie for the site there is no logged-in session to use.
      if (cookie == null || cookie.isEmpty()) return null;  // não há sessão, não há o que fazer

      ligacao = (HttpURLConnection) new URL(API_ENVELOPES).openConnection();
      ligacao.setRequestProperty("Accept", "application/json");
      ligacao.setRequestProperty("X-Requested-With", "XMLHttpRequest");
      ligacao.setRequestProperty("X-Thok-Device-Id", deviceId);
      ligacao.setRequestProperty("Cookie", cookie);
      // A redirect is not followed: any 3xx falls into the non-200 branch and yields null.
      ligacao.setInstanceFollowRedirects(false);
      ligacao.setConnectTimeout(6000);
      ligacao.setReadTimeout(6000);

      int codigo = ligacao.getResponseCode();
      if (codigo != HttpURLConnection.HTTP_OK) {
        Log.d(TAG, "envelopes HTTP " + codigo);
        return null;
      }

      String corpo;
      try (InputStream in = ligacao.getInputStream()) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int lidos;
        while ((lidos = in.read(tmp)) != -1) {
          baos.write(tmp, 0, lidos);
          // Checked after each write, so at most one 8192-byte read passes the 2 MiB cap before
          // the whole response is dropped.
          if (baos.size() > RESPOSTA_MAXIMA) return null;  // resposta absurda, não a lemos
        }
        corpo = new String(baos.toByteArray(), StandardCharsets.UTF_8);
      }
      // A body without an "envelopes" array gives null, handled like a failure.
      return new JSONObject(corpo).optJSONArray("envelopes");
    } catch (IOException | JSONException | RuntimeException e) {
      Log.w(TAG, "Falha ao buscar os envelopes", e);
      return null;
    } finally {
      // Runs on every early return too, including the size cap.
      if (ligacao != null) ligacao.disconnect();
    }
  }
}
