package com.sytaren.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recebe os pushes: mensagens (notificação com pré-visualização, marcar como lida e
 * resposta), chamadas (toque e ecrã de chamada) e o fim de uma chamada. Todos os que
 * trazem {@code thok_hashid} são também avisados à página aberta.
 */
public class SytaRenMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SytaRenPush";

    /** Canal das mensagens; também o da falha de resposta (RespostaNotifService). */
    static final String CANAL_MENSAGENS = "sytaren_default_v2";
    /** Canal das chamadas recebidas, sem som: quem toca é a ToqueChamada. */
    static final String CANAL_CHAMADAS = "sytaren_chamada_recebida_v1";
    /** Parâmetro que diz à página para atender a chamada logo. */
    static final String PARAMETRO_ATENDER = "atender";
    /** Tempo máximo para decifrar a pré-visualização (pode passar pela página). */
    private static final long TEMPO_DECIFRA_MS = 8000L;

    @Override
    public void onNewToken(String token) {
        // getFCMToken passa a devolvê-lo à página.
        WebAppInterface wai = WebAppInterface.obterInstanciaActiva();
        if (wai != null) wai.setFcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage push) {
        // Já corre fora da thread principal: pode bloquear.
        Map<String, String> dados = push.getData();
        String tipo = dados.get("tipo");
        String hashid = dados.get("thok_hashid");

        WebAppInterface wai = WebAppInterface.obterInstanciaActiva();
        if (hashid != null && wai != null) wai.avisarNovidadePush(hashid, tipo);

        if ("mensagem".equals(tipo)) {
            notificarMensagem(dados);
        } else if ("chamada".equals(tipo)) {
            Integer id = numero(dados.get("chamada_id"));
            if (id == null) return;
            ToqueChamadaService.iniciar(this, id, dados.get("audio"), dados.get("origem_nome"),
                    dados.get("origem_id"), dados.get("destino_nome"), hashid);
            // Atender abre a MainActivity a frio: adianta-se o arranque da WebView.
            AquecerWebView.agora(this);
        } else if ("chamada_terminada".equals(tipo)) {
            Integer id = numero(dados.get("chamada_id"));
            if (id == null) return;
            // Só pára o toque se for o desta chamada; a notificação sai sempre.
            if (ToqueChamadaService.idActivo == id) {
                ToqueChamadaService.pararECancelar(this, id);
            } else {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(id);
            }
        }
    }

    private void notificarMensagem(Map<String, String> dados) {
        String hashid = dados.get("thok_hashid");
        String thokId = dados.get("thok_id");
        String tipoMensagem = dados.get("tipo_mensagem");
        String url = dados.get("url");

        AnexoNotificacao.Resultado r;
        try {
            r = AnexoNotificacao.obter(this, hashid, dados.get("mensagem_id"), thokId,
                    dados.get("remetente_dispositivo_id"), tipoMensagem, TEMPO_DECIFRA_MS);
        } catch (RuntimeException e) {
            // Sem pré-visualização fica o corpo que veio no push.
            Log.w(TAG, "Falha a preparar a pré-visualização", e);
            r = new AnexoNotificacao.Resultado();
        }
        String texto = r.texto != null ? r.texto : dados.get("corpo");
        String remetente = dados.get("remetente") != null
                ? dados.get("remetente") : getString(R.string.app_name);

        // Uma notificação por conversa: a seguinte da mesma conversa substitui-a.
        String conversa = hashid != null ? hashid : thokId;
        int id = conversa != null ? conversa.hashCode() : 0;

        Intent abrir = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (url != null) abrir.putExtra(MainActivity.EXTRA_URL, url);

        Intent lida = new Intent(this, NotifActionReceiver.class)
                .setAction(NotifActionReceiver.ACTION_MARK_READ)
                .putExtra(NotifActionReceiver.EXTRA_NOTIF_ID, dados.get("notif_id"))
                .putExtra(NotifActionReceiver.EXTRA_NOTIF_TAG, id)
                .putExtra(NotifActionReceiver.EXTRA_GRUPO_ID, thokId);

        Intent responder = new Intent(this, NotifActionReceiver.class)
                .setAction(NotifActionReceiver.ACTION_REPLY)
                .putExtra(NotifActionReceiver.EXTRA_GRUPO_ID, thokId)
                .putExtra(NotifActionReceiver.EXTRA_GRUPO_HASHID, hashid)
                .putExtra(NotifActionReceiver.EXTRA_URL, url)
                .putExtra(NotifActionReceiver.EXTRA_NOTIF_TAG, id);
        // A resposta inline precisa de um PendingIntent mutável para o sistema lhe juntar o texto.
        NotificationCompat.Action accaoResponder = new NotificationCompat.Action.Builder(
                R.drawable.ic_notification, "Responder",
                PendingIntent.getBroadcast(this, id, responder,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(new RemoteInput.Builder(NotifActionReceiver.KEY_REPLY_TEXT)
                        .setLabel("Responder").build())
                .build();

        NotificationCompat.Builder construtor = new NotificationCompat.Builder(this, CANAL_MENSAGENS)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.colorAccent))
                .setContentTitle(AnexoNotificacao.prefixo(tipoMensagem, r.voz) + remetente)
                .setContentText(FormatacaoTexto.formatar(texto))
                .setSubText(dados.get("titulo"))
                .setLargeIcon(r.icone)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, abrir, imutavel()))
                .addAction(R.drawable.ic_notification, "Marcar como lida",
                        PendingIntent.getBroadcast(this, id, lida, imutavel()))
                .addAction(accaoResponder);
        if (r.imagemGrande) {
            construtor.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(r.icone));
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        criarCanal(nm, CANAL_MENSAGENS, "Mensagens", false);
        nm.notify(id, construtor.build());
    }

    /**
     * Notificação da chamada recebida, em ecrã completo ({@link IncomingCallActivity}),
     * com os botões atender (MainActivity com a página em auto-atender) e recusar.
     *
     * @param audio      "1" chamada de voz, outro valor chamada de vídeo
     * @param destinoId  hashid da conversa da chamada
     */
    static Notification notificacaoChamada(Context app, int id, String audio,
                                           String origemNome, String origemId,
                                           String destinoNome, String destinoId) {
        String titulo = origemNome != null ? origemNome : app.getString(R.string.app_name);
        String corpo = app.getString("1".equals(audio)
                ? R.string.sessao_chamada_voz : R.string.sessao_chamada_video);
        String pagina = BuildConfig.SITE_URL + "/thok/" + destinoId;

        Intent ecra = new Intent(app, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(IncomingCallActivity.EXTRA_CHAMADA_ID, String.valueOf(id))
                .putExtra(IncomingCallActivity.EXTRA_THOK_HASHID, destinoId)
                .putExtra(IncomingCallActivity.EXTRA_NOTIF_TAG, id)
                .putExtra(IncomingCallActivity.EXTRA_TITLE, titulo)
                .putExtra(IncomingCallActivity.EXTRA_BODY, corpo)
                .putExtra(MainActivity.EXTRA_URL, pagina);
        PendingIntent ecraCompleto = PendingIntent.getActivity(app, id, ecra, imutavel());

        // O id da notificação vai junto para a MainActivity parar o toque ao atender.
        Intent atender = new Intent(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_URL, urlComAutoAceitar(pagina))
                .putExtra(NotifActionReceiver.EXTRA_NOTIF_TAG, id);

        Intent recusar = new Intent(app, NotifActionReceiver.class)
                .setAction(NotifActionReceiver.ACTION_REJECT_CALL)
                .putExtra(NotifActionReceiver.EXTRA_CHAMADA_ID, String.valueOf(id))
                .putExtra(NotifActionReceiver.EXTRA_THOK_HASHID, destinoId)
                .putExtra(NotifActionReceiver.EXTRA_NOTIF_TAG, id);

        NotificationManager nm = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) criarCanal(nm, CANAL_CHAMADAS, "Chamadas recebidas", true);

        return new NotificationCompat.Builder(app, CANAL_CHAMADAS)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(app.getColor(R.color.colorAccent))
                .setContentTitle(titulo)
                .setContentText(corpo)
                .setSubText(destinoNome)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSilent(true)
                .setContentIntent(ecraCompleto)
                .setFullScreenIntent(ecraCompleto, true)
                .addAction(R.drawable.btn_rejeitar, "Recusar",
                        PendingIntent.getBroadcast(app, id, recusar, imutavel()))
                .addAction(R.drawable.btn_atender, "Atender",
                        PendingIntent.getActivity(app, id, atender, imutavel()))
                .build();
    }

    /** O URL com {@code atender=1}, mantendo a query que já tiver. */
    static String urlComAutoAceitar(String url) {
        if (url == null) return null;
        return Uri.parse(url).buildUpon()
                .appendQueryParameter(PARAMETRO_ATENDER, "1").build().toString();
    }

    /** Criar um canal que já existe só lhe actualiza o nome. */
    private static void criarCanal(NotificationManager nm, String id, String nome, boolean semSom) {
        NotificationChannel canal = new NotificationChannel(id, nome, NotificationManager.IMPORTANCE_HIGH);
        if (semSom) {
            canal.setSound(null, null);
            canal.enableVibration(false);
        }
        nm.createNotificationChannel(canal);
    }

    private static int imutavel() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private static Integer numero(String texto) {
        try {
            return texto != null ? Integer.valueOf(texto.trim()) : null;
        } catch (NumberFormatException e) {
            Log.w(TAG, "chamada_id inválido: " + texto);
            return null;
        }
    }
}
