/*
 * Shows ongoing call and audio playback as notifications held by a foreground service, driven by
 * JSON snapshots kept in static fields. The static entry points store a snapshot and either post a
 * refresh to the running instance's main-thread handler or start the service, whose onStartCommand
 * refreshes too. actualizarNotificacoes decides which notification holds the foreground slot and
 * with which service type. Notification buttons come back as service intents, and media session
 * commands come back as callbacks; both go through reencaminhar to the web bridge, which clears
 * every session when no bridge is active.
 */
package com.sytaren.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;

import org.json.JSONObject;

/**
 * Serviço em primeiro plano que mostra na barra de estado a chamada ou o áudio
 * em curso.
 *
 * <p>Os botões da notificação (terminar chamada, silenciar, pausar) chegam até
 * aqui e são reencaminhados para o {@link WebAppInterface}.
 */
public class SessaoMediaService extends Service {

    private static final String TAG = "SessaoMedia";

    private static final String CANAL_CHAMADA = "sytaren_chamada_em_curso_v1";
    private static final String CANAL_AUDIO = "sytaren_audio_v1";
    /**
     * Both ids must be non-zero, because notificacaoEmPrimeiroPlano uses 0 to mean that no
     * notification is in the foreground.
     */
    private static final int ID_CHAMADA = 7101;
    private static final int ID_AUDIO = 7102;

    /**
     * Extra keys put on button intents by intencaoBotao and read back in onStartCommand.
     */
    static final String EXTRA_ALVO = "alvo";
    static final String EXTRA_ACAO = "acao";
    /**
     * ACAO_BOTAO marks a notification button tap, and ACAO_ACTUALIZAR marks a start from aplicar,
     * which onStartCommand must answer with startForeground even when nothing is left to show.
     */
    private static final String ACAO_BOTAO = "com.sytaren.webview.SESSAO_BOTAO";
    private static final String ACAO_ACTUALIZAR = "com.sytaren.webview.SESSAO_ACTUALIZAR";

    /**
     * Written from any thread by the static methods and read once per refresh; null means that
     * kind of session is not running.
     */
    @Nullable private static volatile JSONObject chamada;
    @Nullable private static volatile JSONObject audio;
    /**
     * Set in onCreate and cleared in onDestroy, it decides whether aplicar posts a refresh or
     * starts the service.
     */
    @Nullable private static volatile SessaoMediaService instancia;

    /**
     * All notification refreshes run on the main thread through this handler, including those
     * requested from other threads.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Created on first audio notification and reused until onDestroy releases it.
     */
    private MediaSession sessaoAudio;
    /**
     * Id of the notification currently passed to startForeground, or 0 when none, used to cancel
     * the old one when the call and audio swap the slot.
     */
    private int notificacaoEmPrimeiroPlano = 0;

    /** {@code true} se há algo para mostrar na barra de estado. */
    static boolean temSessao() {
        return chamada != null || audio != null;
    }

    /** Começa a mostrar (ou actualiza) a notificação da chamada e garante o serviço. */
    static void actualizarChamada(Context contexto, @Nullable JSONObject dados) {
        // Passing null ends the call notification; if audio is also null the refresh stops the
        // service.
        chamada = dados;
        aplicar(contexto);
    }

    /** Começa a mostrar (ou actualiza) a notificação de reprodução de áudio. */
    static void actualizarAudio(Context contexto, @Nullable JSONObject dados) {
        audio = dados;
        aplicar(contexto);
    }

    /** Tira tudo da barra e pára o serviço. */
    static void pararTudo(Context contexto) {
        chamada = null;
        audio = null;
        // The volatile field is copied once so it cannot become null between the check and the
        // post; with no running instance there is nothing to remove.
        SessaoMediaService actual = instancia;
        if (actual != null) {
            // Já corre: sem sessões, a actualização cancela as notificações e pára o serviço.
            actual.principal.post(actual::actualizarNotificacoes);
        }
    }

    /**
     * Refreshes the running service, or starts it when there is something to show.
     */
    private static void aplicar(Context contexto) {
        SessaoMediaService actual = instancia;
        if (actual != null) {
            actual.principal.post(actual::actualizarNotificacoes);
            return;
        }
        // Without a running instance and with nothing to show, no service is started.
        if (!temSessao()) return;
        Context app = contexto.getApplicationContext();
        Intent intencao = new Intent(app, SessaoMediaService.class).setAction(ACAO_ACTUALIZAR);
        try {
            // From Android 8 a service started this way must call startForeground soon, which
            // onStartCommand does on every ACAO_ACTUALIZAR start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intencao);
            } else {
                app.startService(intencao);
            }
        } catch (Exception e) {
            // O sistema pode recusar o arranque; regista-se e segue.
            Log.w(TAG, "Não foi possível arrancar o serviço em primeiro plano", e);
        }
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any refresh so that later aplicar calls post to this instance instead of
        // starting the service again.
        instancia = this;
        criarCanais();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int idInicio) {
        // The button is forwarded first so the refresh below reflects its effect, for example
        // sessions cleared when no bridge is active.
        if (intent != null && ACAO_BOTAO.equals(intent.getAction())) {
            reencaminhar(intent.getStringExtra(EXTRA_ALVO), intent.getStringExtra(EXTRA_ACAO), null);
        }
        // Arrancado com startForegroundService, mas as sessões acabaram antes do onCreate: entra
        // uma vez em primeiro plano, porque parar sem isso mata a app no Android 8+.
        if (intent != null && ACAO_ACTUALIZAR.equals(intent.getAction()) && !temSessao()) {
            try {
                // A bare placeholder on the audio channel and id; tipoServico(null, null) gives
                // media playback on Android 10+ and 0 below, and the refresh that follows removes
                // it and stops.
                ServiceCompat.startForeground(this, ID_AUDIO,
                        new NotificationCompat.Builder(this, CANAL_AUDIO)
                                .setSmallIcon(R.drawable.ic_notification).build(),
                        tipoServico(null, null));
            } catch (Exception e) {
                Log.w(TAG, "startForeground falhou", e);
            }
        }
        actualizarNotificacoes();
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent raizRemovida) {
        // A app saiu dos recentes: esquece as sessões e tira as notificações.
        chamada = null;
        audio = null;
        actualizarNotificacoes();
        super.onTaskRemoved(raizRemovida);
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer instance is not forgotten.
        if (instancia == this) instancia = null;
        if (sessaoAudio != null) {
            sessaoAudio.setActive(false);
            sessaoAudio.release();
            sessaoAudio = null;
        }
        // Both ids are cancelled because a failed startForeground may have left them as ordinary
        // notifications.
        NotificationManager gestor = gestor();
        if (gestor != null) {
            gestor.cancel(ID_CHAMADA);
            gestor.cancel(ID_AUDIO);
        }
        super.onDestroy();
    }

    /**
     * Mostra as notificações segundo o que está em curso.
     * Sem nada: pára o serviço. Os dois ao mesmo tempo: a chamada fica em
     * primeiro plano e o áudio vai como notificação normal. Só um: esse fica em
     * primeiro plano, com o tipo de serviço correspondente.
     */
    private void actualizarNotificacoes() {
        // The volatile fields are read once so this refresh and tipoServico work on one consistent
        // pair even if another thread changes them meanwhile.
        JSONObject fala = chamada;
        JSONObject musica = audio;
        NotificationManager gestor = gestor();

        // Nothing left: the foreground notification is removed, both ids are cancelled, the media
        // session is deactivated but kept, and the service stops.
        if (fala == null && musica == null) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            if (gestor != null) {
                gestor.cancel(ID_CHAMADA);
                gestor.cancel(ID_AUDIO);
            }
            if (sessaoAudio != null) sessaoAudio.setActive(false);
            notificacaoEmPrimeiroPlano = 0;
            stopSelf();
            return;
        }

        Notification naChamada = null;
        Notification noAudio = null;

        if (fala != null) naChamada = notificacaoChamada(fala);
        // Building the audio notification also updates and activates the media session.
        if (musica != null) noAudio = notificacaoAudio(musica);

        // A sessão de mídia só fica activa enquanto houver áudio.
        if (musica == null && sessaoAudio != null) sessaoAudio.setActive(false);

        // The call wins the foreground slot; with call and audio both present, id 7101 goes to
        // startForeground and the audio notification is posted under 7102 as an ordinary
        // notification below.
        int idEmPrimeiroPlano = naChamada != null ? ID_CHAMADA : ID_AUDIO;
        Notification primeiroPlano = naChamada != null ? naChamada : noAudio;
        int tipoServico = tipoServico(fala, musica);
        try {
            ServiceCompat.startForeground(this, idEmPrimeiroPlano, primeiroPlano, tipoServico);
        } catch (Exception e) {
            // Se o primeiro plano for recusado, mostra-se ao menos a notificação.
            Log.w(TAG, "startForeground falhou", e);
            // If startForeground fails, the foreground notification is still posted under the same
            // id as an ordinary notification.
            if (gestor != null) gestor.notify(idEmPrimeiroPlano, primeiroPlano);
        }

        // Se a notificação em primeiro plano mudou, cancela a anterior.
        if (notificacaoEmPrimeiroPlano != 0 && notificacaoEmPrimeiroPlano != idEmPrimeiroPlano
                && gestor != null) {
            // Example: a call ends while audio continues, so the previous id 7101 differs from the
            // new 7102 and the call notification is cancelled.
            gestor.cancel(notificacaoEmPrimeiroPlano);
        }
        notificacaoEmPrimeiroPlano = idEmPrimeiroPlano;

        if (gestor != null) {
            // With both present the audio notification is posted separately; the other two lines
            // cancel whichever kind is absent.
            if (naChamada != null && noAudio != null) gestor.notify(ID_AUDIO, noAudio);
            if (naChamada == null) gestor.cancel(ID_CHAMADA);
            if (noAudio == null) gestor.cancel(ID_AUDIO);
        }
    }

    /** Tipo de serviço em primeiro plano (Android 10+). */
    private int tipoServico(@Nullable JSONObject fala, @Nullable JSONObject musica) {
        // Below Android 10 the type argument is 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0;
        // Audio alone always runs as media playback.
        if (fala == null) return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        // Android 10 has no camera or microphone service types, so a call there also runs as media
        // playback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }
        // Example on Android 11+: a video call with audio playing gives camera | microphone |
        // media playback, and a voice call alone gives microphone.
        int tipo = fala.optBoolean("video")
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        // The snapshot taken in actualizarNotificacoes, so the type matches the notifications shown.
        if (musica != null) tipo |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        return tipo;
    }

    // -- notificação de chamada --------------------------------------------------

    private Notification notificacaoChamada(JSONObject fala) {
        // alvo defaults to "chamada"; it prefixes the open action and is the target of both
        // buttons, and "reuniao" selects the meeting text.
        String alvo = fala.optString("alvo", "chamada");
        String titulo = fala.optString("titulo", getString(R.string.app_name));
        boolean emVideo = fala.optBoolean("video");
        boolean mudo = fala.optBoolean("mudo");
        long inicioMs = fala.optLong("inicioMs", 0);

        // The second line is the meeting text for "reuniao", otherwise the calling text while
        // inicioMs is 0 or less, otherwise the video or voice call text.
        String linha2 = "reuniao".equals(alvo) ? getString(R.string.sessao_reuniao_em_curso)
                : inicioMs <= 0 ? getString(R.string.sessao_a_chamar)
                : getString(emVideo ? R.string.sessao_chamada_video : R.string.sessao_chamada_voz);

        // Button intents differ only in their extras, which do not count toward PendingIntent
        // matching, so each gets its own request code (1 to 3 here, 11 to 14 for audio) to keep
        // its own extras.
        PendingIntent abrir = intencaoAbrir(alvo + ":abrir", 1);
        PendingIntent terminar = intencaoBotao(alvo, "desligar", 2);
        PendingIntent alternarSom = intencaoBotao(alvo, "mudo", 3);

        NotificationCompat.Builder construtor = new NotificationCompat.Builder(this, CANAL_CHAMADA)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.colorAccent))
                .setContentTitle(titulo)
                .setContentText(linha2)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(abrir);   // tocar no cartão traz a app à frente

        // Without a start time no chronometer is shown.
        if (inicioMs > 0) {
            // Cronómetro a contar desde o início da chamada.
            construtor.setWhen(inicioMs).setShowWhen(true).setUsesChronometer(true);
        }

        // The icon and label show the current mute state, and the button sends "mudo" for the page
        // to toggle it.
        NotificationCompat.Action accaoSom = new NotificationCompat.Action(
                mudo ? R.drawable.ic_sessao_mic_off : R.drawable.ic_sessao_mic,
                getString(mudo ? R.string.sessao_ligar_microfone : R.string.sessao_silenciar),
                alternarSom);

        // CallStyle needs a Person, so the title doubles as the caller's name; terminar becomes
        // the hang-up button.
        Person quem = new Person.Builder().setName(titulo).setImportant(true).build();
        construtor.setStyle(NotificationCompat.CallStyle.forOngoingCall(quem, terminar));
        construtor.addAction(accaoSom);
        return construtor.build();
    }

    // -- notificação de áudio ----------------------------------------------------

    private Notification notificacaoAudio(JSONObject estado) {
        // Missing fields fall back to the app name for the title and empty strings for artist and
        // album.
        String titulo = estado.optString("titulo", getString(R.string.app_name));
        String artista = estado.optString("artista", "");
        String album = estado.optString("album", "");
        boolean aTocar = estado.optBoolean("tocando");
        long duracaoMs = estado.optLong("duracaoMs", 0);
        long posicaoMs = estado.optLong("posicaoMs", 0);

        MediaSession sessao = sessaoAudio();
        MediaMetadata.Builder metadados = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, titulo)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artista)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album);
        // Duration is left out when unknown, that is 0 or less.
        if (duracaoMs > 0) metadados.putLong(MediaMetadata.METADATA_KEY_DURATION, duracaoMs);
        sessao.setMetadata(metadados.build());

        // Position comes with its update time and a speed of 1 while playing or 0 when paused, so
        // controllers can advance the position on their own.
        sessao.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SEEK_TO
                        | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(aTocar ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        posicaoMs, aTocar ? 1f : 0f, SystemClock.elapsedRealtime())
                .build());
        sessao.setActive(true);

        // The framework builder is used here because Notification.MediaStyle takes the framework
        // session token.
        Notification.Builder n = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL_AUDIO)
                : new Notification.Builder(this);

        // Request codes 13 and 14 both send "fechar" but stay separate PendingIntents, one for the
        // button and one for swipe-away.
        Notification.Action principal = new Notification.Action.Builder(
                Icon.createWithResource(this, aTocar ? R.drawable.ic_sessao_pause : R.drawable.ic_sessao_play),
                getString(aTocar ? R.string.sessao_pausar : R.string.sessao_reproduzir),
                intencaoBotao("audio", "alternar", 12)).build();
        Notification.Action fechar = new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_sessao_close),
                getString(R.string.sessao_fechar), intencaoBotao("audio", "fechar", 13)).build();

        // Ongoing only while playing, so a paused notification can be swiped away, which sends
        // "fechar" through the delete intent.
        n.setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.colorAccent))
                .setContentTitle(titulo)
                .setContentText(artista.isEmpty() ? album : artista)
                .setSubText(album)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(aTocar)
                .setContentIntent(intencaoAbrir("audio:abrir", 11))
                .setDeleteIntent(intencaoBotao("audio", "fechar", 14))
                // Pausa/reprodução e fechar, ambos na vista compacta.
                .addAction(principal).addAction(fechar)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(sessao.getSessionToken())
                        .setShowActionsInCompactView(0, 1));
        return n.build();
    }

    /**
     * Created once per service instance and reused on every refresh.
     */
    private MediaSession sessaoAudio() {
        if (sessaoAudio != null) return sessaoAudio;
        sessaoAudio = new MediaSession(this, "SytaRenAudio");
        // Os comandos da sessão de mídia reentram no site como acções do áudio.
        sessaoAudio.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { reencaminhar("audio", "tocar", null); }
            @Override public void onPause() { reencaminhar("audio", "pausar", null); }
            @Override public void onStop() { reencaminhar("audio", "fechar", null); }
            @Override public void onSeekTo(long posicaoMs) {
                // The seek position travels as a string because the forwarded value is a String.
                reencaminhar("audio", "irPara", String.valueOf(posicaoMs));
            }
        });
        return sessaoAudio;
    }

    // -- reencaminhamento -------------------------------------------------------

    private void reencaminhar(@Nullable String alvo, @Nullable String acao, @Nullable String valor) {
        // An intent without both extras is ignored.
        if (alvo == null || acao == null) return;
        WebAppInterface ponte = WebAppInterface.obterInstanciaActiva();
        if (ponte == null) {
            // Já não há ninguém do outro lado: esquece as sessões e tira as notificações.
            chamada = null;
            audio = null;
            // This also covers the case of a button tapped after the page is gone, which stops the
            // service.
            actualizarNotificacoes();
            return;
        }
        // Forwards to the web bridge; any new notification state comes back through
        // actualizarChamada or actualizarAudio.
        ponte.executarAcaoNativa(alvo, acao, valor);
    }

    // -- intents ---------------------------------------------------------------

    private PendingIntent intencaoBotao(String alvo, String acao, int requestCode) {
        Intent intencao = new Intent(this, SessaoMediaService.class)
                .setAction(ACAO_BOTAO)
                .putExtra(EXTRA_ALVO, alvo)
                .putExtra(EXTRA_ACAO, acao);
        // Cada botão tem o seu código de pedido para os PendingIntent não se confundirem.
        return PendingIntent.getService(this, requestCode, intencao, flagsPendentes());
    }

    /**
     * Opens MainActivity, reusing an instance already at the top instead of stacking a new one;
     * the extra carries an action such as "audio:abrir".
     */
    private PendingIntent intencaoAbrir(String acao, int requestCode) {
        Intent intencao = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("sytaren_acao_nativa", acao);
        return PendingIntent.getActivity(this, requestCode, intencao, flagsPendentes());
    }

    private static int flagsPendentes() {
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, and
        // FLAG_IMMUTABLE stops other apps from filling them in.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    // -- canais ----------------------------------------------------------------

    private NotificationManager gestor() {
        // May return null; every caller checks before use.
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private void criarCanais() {
        // Notification channels only exist from Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager gestor = gestor();
        if (gestor == null) return;

        // Call channel: default importance but no sound, vibration or badge; creating an existing
        // channel id again on each onCreate leaves it unchanged.
        NotificationChannel chamada = new NotificationChannel(CANAL_CHAMADA,
                getString(R.string.sessao_canal_chamada), NotificationManager.IMPORTANCE_DEFAULT);
        chamada.setDescription(getString(R.string.sessao_canal_chamada_desc));
        chamada.setSound(null, null);      // canal sem som
        chamada.enableVibration(false);
        chamada.setShowBadge(false);
        gestor.createNotificationChannel(chamada);

        // Low importance, so audio updates do not make a sound.
        NotificationChannel audio = new NotificationChannel(CANAL_AUDIO,
                getString(R.string.sessao_canal_audio), NotificationManager.IMPORTANCE_LOW);
        audio.setDescription(getString(R.string.sessao_canal_audio_desc));
        audio.setShowBadge(false);
        gestor.createNotificationChannel(audio);
    }
}
