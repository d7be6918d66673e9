package com.sytaren.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

import org.json.JSONObject;

/**
 * Faz as vezes do servidor do site, que aqui não se pode ter. Escuta só em 127.0.0.1 (porta
 * livre) e serve apenas os endpoints que o código Java da app chama, a partir do seu próprio
 * estado em memória, que o teste preenche e lê como o resto do site faria:
 * <pre>
 * GET  /thok/{identificador}/mensagens/{id}/notificacao   envelope guardado da mensagem
 * GET  /thok/e2ee/envelopes  (X-Thok-Device-Id)            {"envelopes":[...]} do dispositivo
 * POST /notificacoes/{id}/lida  (corpo opcional {"thok_id":N})   marca a notificação lida
 * POST /thok/{hashid}/chamadas/{id}/rejeitar                marca a chamada rejeitada
 * </pre>
 * Códigos: 200 ao que corre bem; 401 sem cookie de sessão válido; 419 (só POST) se o
 * X-XSRF-TOKEN não é o valor descodificado do cookie XSRF-TOKEN da sessão; 404 rota, mensagem,
 * notificação ou chamada desconhecida; 405 método errado; 400 corpo inválido. Os envelopes Olm não se gastam ao ser lidos.
 */
public final class ServidorSite {

    public static final String COOKIE_SESSAO = "sessao_site";
    public static final String COOKIE_XSRF = "XSRF-TOKEN";

    private final SecureRandom aleatorio = new SecureRandom();
    private final Map<String, String> sessoes = new HashMap<>(); // sessão → XSRF descodificado
    private final Map<String, String> mensagens = new HashMap<>();
    private final Map<String, List<String>> envelopes = new HashMap<>();
    private final Set<String> notificacoes = new HashSet<>();
    private final Map<String, Long> lidas = new LinkedHashMap<>();
    private final Set<String> chamadas = new HashSet<>();
    private final List<String> rejeitadas = new ArrayList<>();
    private final int[] pedidos = new int[4];
    private HttpServer servidor;

    /** Arranca numa porta livre; devolve-se a si mesmo. */
    public synchronized ServidorSite iniciar() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
        return this;
    }

    public synchronized void parar() {
        if (servidor != null) servidor.stop(0);
        servidor = null;
    }

    /** Ex.: "http://127.0.0.1:PORTA", sem barra final. */
    public synchronized String endereco() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    /** Abre uma sessão; devolve os pares "nome=valor" a pôr no CookieManager para o site. */
    public synchronized List<String> abrirSessao() {
        String sessao = aleatorio(24).replace('+', '-').replace('/', '_').replace("=", "");
        String xsrf = aleatorio(30) + "/+="; // garante '/', '+' e '=' a codificar
        sessoes.put(sessao, xsrf);
        return List.of(COOKIE_SESSAO + "=" + sessao,
                COOKIE_XSRF + "=" + URLEncoder.encode(xsrf, StandardCharsets.UTF_8));
    }

    public synchronized void guardarMensagem(String identificador, String mensagemId, JSONObject envelope) {
        mensagens.put(identificador + "/" + mensagemId, envelope.toString());
    }

    /** Junta um envelope Olm (tipo "olm_session_key") em espera para o dispositivo. */
    public void juntarEnvelope(String dispositivo, long id, String payloadCriptografado,
                               Object remetenteDispositivoId) {
        Map<String, Object> campos = new LinkedHashMap<>();
        campos.put("id", id);
        campos.put("tipo", "olm_session_key");
        campos.put("payload_criptografado", payloadCriptografado);
        campos.put("remetente_dispositivo_id", remetenteDispositivoId);
        juntarEnvelope(dispositivo, new JSONObject(campos));
    }

    /** Junta um envelope tal e qual (para envelopes fora do comum). */
    public synchronized void juntarEnvelope(String dispositivo, JSONObject envelope) {
        envelopes.computeIfAbsent(dispositivo, d -> new ArrayList<>()).add(envelope.toString());
    }

    public synchronized void registarNotificacao(String id) { notificacoes.add(id); }

    /** Notificações marcadas lidas, por ordem → thok_id do corpo (null se não veio). */
    public synchronized Map<String, Long> lidas() { return new LinkedHashMap<>(lidas); }

    public synchronized void registarChamada(String hashid, String chamadaId) {
        chamadas.add(hashid + "/" + chamadaId);
    }

    /** Chamadas rejeitadas, por ordem, como "hashid/chamadaId". */
    public synchronized List<String> rejeitadas() { return new ArrayList<>(rejeitadas); }

    public synchronized int pedidosMensagem() { return pedidos[0]; }
    public synchronized int pedidosEnvelopes() { return pedidos[1]; }
    public synchronized int pedidosLida() { return pedidos[2]; }
    /** Tentativas de rejeição, todas, com qualquer resposta. */
    public synchronized int pedidosRejeitar() { return pedidos[3]; }

    private void atender(HttpExchange troca) throws IOException {
        int[] codigo = {200};
        String resposta;
        try {
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            resposta = tratar(troca.getRequestMethod(), troca.getRequestURI().getPath().split("/"),
                    troca.getRequestHeaders(), corpo, codigo);
        } catch (RuntimeException | org.json.JSONException e) {
            resposta = erro(codigo, 400);
        }
        byte[] bytes = (resposta != null ? resposta : "{\"erro\":" + codigo[0] + "}")
                .getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json");
        troca.sendResponseHeaders(codigo[0], bytes.length);
        try (OutputStream saida = troca.getResponseBody()) { saida.write(bytes); }
    }

    /** Devolve o corpo da resposta (null para o de erro) e põe o código em {@code codigo[0]}. */
    private synchronized String tratar(String metodo, String[] p, Headers cab, String corpo,
                                       int[] codigo) throws org.json.JSONException {
        String forma = p.length == 6 ? p[1] + "/*/" + p[3] + "/*/" + p[5]
                : p.length == 4 ? p[1] + "/" + (p[1].equals("thok") ? p[2] : "*") + "/" + p[3] : "";
        int rota = List.of("thok/*/mensagens/*/notificacao", "thok/e2ee/envelopes",
                "notificacoes/*/lida", "thok/*/chamadas/*/rejeitar").indexOf(forma);
        if (rota < 0) return erro(codigo, 404);
        pedidos[rota]++;
        boolean post = rota >= 2;
        if (!metodo.equals(post ? "POST" : "GET")) return erro(codigo, 405);
        String sessao = cookie(cab.getFirst("Cookie"), COOKIE_SESSAO);
        String xsrf = sessao == null ? null : sessoes.get(sessao);
        if (xsrf == null) return erro(codigo, 401);
        if (post && !xsrf.equals(cab.getFirst("X-XSRF-TOKEN"))) return erro(codigo, 419);
        switch (rota) {
            case 0: {
                String env = mensagens.get(p[2] + "/" + p[4]);
                return env != null ? env : erro(codigo, 404);
            }
            case 1: {
                String aparelho = cab.getFirst("X-Thok-Device-Id");
                List<String> lista = aparelho == null ? null : envelopes.get(aparelho);
                return "{\"envelopes\":[" + (lista == null ? "" : String.join(",", lista)) + "]}";
            }
            case 2: {
                if (!notificacoes.contains(p[2])) return erro(codigo, 404);
                Long thok = null;
                if (!corpo.isBlank()) {
                    JSONObject dados = new JSONObject(corpo);
                    if (dados.has("thok_id")) thok = dados.getLong("thok_id");
                }
                lidas.put(p[2], thok);
                return "{\"ok\":true}";
            }
            default: {
                String chamada = p[2] + "/" + p[4];
                if (!chamadas.contains(chamada)) return erro(codigo, 404);
                rejeitadas.add(chamada);
                return "{\"ok\":true}";
            }
        }
    }

    private static String erro(int[] codigo, int valor) {
        codigo[0] = valor;
        return null;
    }

    private static String cookie(String cabecalho, String nome) {
        if (cabecalho == null) return null;
        for (String parte : cabecalho.split(";")) {
            String par = parte.trim();
            if (par.startsWith(nome + "=")) return par.substring(nome.length() + 1);
        }
        return null;
    }

    private String aleatorio(int bytes) {
        byte[] b = new byte[bytes];
        aleatorio.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }
}
