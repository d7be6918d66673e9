package com.sytaren.webview;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Bipes curtos tocados pelo SoundPool.
 */
final class SonsBip {

    private static final String TAG = "SonsBip";

    /**
     * Shared static state, created lazily on the first bip and kept for the life of the process.
     */
    private static SoundPool pool;
    private static int idReceber, idEnviar, idReagir;

    /** Bip importante — toca em loop até {@link #pararImportante()} ou ao fim do tempo. */
    private static MediaPlayer importante;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable pararImportanteSozinho = SonsBip::pararImportante;

    /**
     * Sound ids that finished loading, and ids asked for before that; a failed load never leaves
     * pendentes.
     */
    private static final Set<Integer> carregados = new HashSet<>();
    private static final Set<Integer> pendentes = new HashSet<>();

    private SonsBip() {}

    /** Toca o bipe pedido. Se acabou de se criar a pool, o primeiro toque guarda-se para logo a seguir ao load. */
    static void tocar(Context contexto, String tipo) {
        Context app = contexto.getApplicationContext();
        if (!podeTocarNotificacao(app)) return;
        prepararPool(app);

        int id;
        // Any other type, null included, plays the receiving bip.
        if ("enviar".equals(tipo)) id = idEnviar;
        else if ("reagir".equals(tipo)) id = idReagir;
        else id = idReceber;
        // 0 is treated as no usable sound.
        if (id == 0) return;

        if (carregados.contains(id)) {
            // Full volume on both channels, priority 1, no repeat, normal speed.
            pool.play(id, 1f, 1f, 1, 0, 1f);
        } else {
            pendentes.add(id);
        }
    }

    /** Toca o bip importante como alarme, em loop até {@link #pararImportante()} ou ao fim de {@code duracaoSegundos} (30 se não for positivo). */
    static void tocarImportante(Context contexto, int duracaoSegundos) {
        Context app = contexto.getApplicationContext();
        // Releases any earlier player and its timeout before starting again.
        pararImportante();
        Uri som = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.bip_importante);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(app, som);
            mp.setLooping(true);
            // Só começa a tocar quando estiver pronto.
            mp.setOnPreparedListener(MediaPlayer::start);
            mp.prepareAsync();
            // Kept before preparation finishes so pararImportante can release it even before it
            // starts.
            importante = mp;
            // tempo de segurança: pára sozinho ao fim de N seg (por omissão 30)
            int seg = duracaoSegundos > 0 ? duracaoSegundos : 30;
            // Example: 0 or a negative value gives 30 000 ms; the long multiply avoids int
            // overflow on large values.
            handler.postDelayed(pararImportanteSozinho, seg * 1000L);
        } catch (Exception e) {
            Log.w(TAG, "Não deu para tocar o bip importante", e);
            mp.release();
        }
    }

    /** Pára o loop importante (idempotente). */
    static void pararImportante() {
        handler.removeCallbacks(pararImportanteSozinho);
        if (importante != null) {
            try { importante.stop(); } catch (Exception ignore) {}
            importante.release();
            importante = null;
        }
    }

    /**
     * Só deixa tocar com o telemóvel em modo de toque normal e sem filtro de
     * interrupção ("não incomodar") activo.
     */
    private static boolean podeTocarNotificacao(Context contexto) {
        AudioManager gestorAudio = (AudioManager) contexto.getSystemService(Context.AUDIO_SERVICE);
        if (gestorAudio != null && gestorAudio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return false;
        }
        NotificationManager gestorNotificacoes = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        if (gestorNotificacoes != null
                && gestorNotificacoes.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL) {
            return false;
        }
        return true;
    }

    private static void prepararPool(Context app) {
        if (pool != null) return;
        // At most 3 bips at once.
        pool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()).build();
        pool.setOnLoadCompleteListener((soundPool, id, estado) -> {
            // A non-zero status is a failed load; that id is never marked as loaded.
            if (estado != 0) return;
            carregados.add(id);
            if (pendentes.remove(id)) soundPool.play(id, 1f, 1f, 1, 0, 1f);
        });
        idReceber = pool.load(app, R.raw.bip_receber, 1);
        idEnviar = pool.load(app, R.raw.bip_enviar, 1);
        idReagir = pool.load(app, R.raw.bip_reagir, 1);
    }
}
