package com.sytaren.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * Toque e vibração da chamada recebida.
 *
 * <p>Há temporizador de segurança: ao fim de {@link #TEMPO_MAXIMO_MS} o toque
 * pára sozinho.
 */
final class ToqueChamada {

    private static final String TAG = "ToqueChamada";

    /** Tempo máximo a tocar. */
    private static final long TEMPO_MAXIMO_MS = 60_000;

    /** Padrão de vibração, repetido desde o início. */
    private static final long[] PADRAO_VIBRACAO = {0, 400, 200, 400, 200, 400, 1000};

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer leitor;
    private static Vibrator vibrador;
    /**
     * Runs once when the ringing stops, for any reason, and is cleared before it runs.
     */
    private static Runnable aoParar;
    private static final Runnable pararSozinho = ToqueChamada::parar;

    // Enquanto toca, as teclas de volume silenciam o toque: uma sessão de mídia
    // recebe os ajustes de volume e um receptor ouve as mudanças de volume.
    private static MediaSession sessaoVolume;
    private static BroadcastReceiver receptorVolume;
    /**
     * The context the volume receiver was registered on; unregistering needs the same one.
     */
    private static Context appCtx;

    private ToqueChamada() {
    }

    /** Começa a tocar e a vibrar, sem aviso de fim. */
    static void tocar(Context contexto) {
        tocar(contexto, null);
    }

    /**
     * Começa a tocar. O aviso de fim ({@code aoParar}) corre quando o toque
     * parar, seja porque for.
     */
    static void tocar(Context contexto, @Nullable Runnable aoParar) {
        Context app = contexto.getApplicationContext();
        // Com novo aviso, o anterior é descartado sem correr.
        if (aoParar != null) ToqueChamada.aoParar = null;
        parar();   // pára o que houver
        // Set only after parar, so the old receiver is unregistered with the context it was
        // registered on.
        appCtx = app;
        ToqueChamada.aoParar = aoParar;

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int modo = audio != null ? audio.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
        // In silent mode the callback set just above runs right away through parar.
        if (modo == AudioManager.RINGER_MODE_SILENT) {
            // Em silêncio não toca nem vibra; o aviso de fim corre logo.
            parar();
            return;
        }
        if (modo == AudioManager.RINGER_MODE_NORMAL) tocarSom(app);
        // Vibra tanto em modo normal como em modo de vibração.
        vibrar(app);
        ouvirTeclasVolume(app);
        // Safety stop at 60 s; parar removes it.
        handler.postDelayed(pararSozinho, TEMPO_MAXIMO_MS);
    }

    /** {@code true} enquanto toca ou vibra. */
    static boolean aTocar() {
        return leitor != null || vibrador != null;
    }

    /**
     * Se está a tocar e a tecla é de volume, pára o toque ao carregar e consome
     * o evento (também o de largar).
     */
    static boolean silenciarComTecla(KeyEvent evento) {
        int tecla = evento.getKeyCode();
        if (tecla != KeyEvent.KEYCODE_VOLUME_UP && tecla != KeyEvent.KEYCODE_VOLUME_DOWN
                && tecla != KeyEvent.KEYCODE_VOLUME_MUTE) {
            return false;
        }
        if (!aTocar()) return false;
        // Stops only on key press.
        if (evento.getAction() == KeyEvent.ACTION_DOWN) parar();
        return true;
    }

    /**
     * Pára o toque, a vibração e a escuta das teclas de volume, e corre o aviso
     * de fim, se houver.
     */
    static void parar() {
        handler.removeCallbacks(pararSozinho);
        if (leitor != null) {
            try {
                leitor.stop();
            } catch (Exception ignorar) {
            }
            leitor.release();
            leitor = null;
        }
        if (vibrador != null) {
            vibrador.cancel();
            vibrador = null;
        }
        largarTeclasVolume();
        // Cleared before running, so a callback that calls tocar or parar does not run again.
        Runnable aviso = aoParar;
        aoParar = null;
        if (aviso != null) aviso.run();
    }

    private static void ouvirTeclasVolume(Context contexto) {
        try {
            // Sessão com volume "remoto" para receber os ajustes das teclas de volume.
            MediaSession sessao = new MediaSession(contexto, "SytaRenToque");
            // Relative control with maximum 1 and current 0: the keys only report a direction (-1,
            // 0 or +1); 0 is not a change.
            sessao.setPlaybackToRemote(new VolumeProvider(VolumeProvider.VOLUME_CONTROL_RELATIVE, 1, 0) {
                @Override
                public void onAdjustVolume(int direcao) {
                    // Qualquer ajuste de volume pára o toque.
                    if (direcao != 0) handler.post(ToqueChamada::parar);
                }
            });
            // A playing state keeps this active session the one that gets the volume keys while
            // the phone rings.
            sessao.setPlaybackState(new PlaybackState.Builder()
                    .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                    .build());
            sessao.setActive(true);
            sessaoVolume = sessao;
        } catch (Exception e) {
            Log.w(TAG, "Sem sessão para as teclas de volume", e);
        }
        try {
            // Qualquer mudança de volume também pára o toque.
            BroadcastReceiver receptor = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intencao) {
                    handler.post(ToqueChamada::parar);
                }
            };
            // Matched by the literal action string; system broadcasts still reach a receiver that
            // is not exported.
            ContextCompat.registerReceiver(contexto, receptor,
                    new IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            receptorVolume = receptor;
        } catch (Exception e) {
            Log.w(TAG, "Sem aviso de mudança de volume", e);
        }
    }

    private static void largarTeclasVolume() {
        if (sessaoVolume != null) {
            try {
                sessaoVolume.setActive(false);
                sessaoVolume.release();
            } catch (Exception ignorar) {
            }
            sessaoVolume = null;
        }
        if (receptorVolume != null && appCtx != null) {
            try {
                appCtx.unregisterReceiver(receptorVolume);
            } catch (Exception ignorar) {
            }
            receptorVolume = null;
        }
    }

    private static void tocarSom(Context app) {
        Uri som = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        if (som == null) som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // With no ringtone at all there is no sound, but vibration still runs.
        if (som == null) return;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(app, som);
            mp.setLooping(true);
            // Só começa a tocar quando estiver pronto.
            mp.setOnPreparedListener(MediaPlayer::start);
            mp.prepareAsync();
            leitor = mp;
        } catch (Exception e) {
            Log.w(TAG, "Não deu para tocar o toque " + som, e);
            mp.release();
        }
    }

    @SuppressWarnings("deprecation")
    private static void vibrar(Context app) {
        Vibrator vib = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib == null || !vib.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index 0 repeats the whole pattern until cancel in parar.
            vib.vibrate(VibrationEffect.createWaveform(PADRAO_VIBRACAO, 0),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
        } else {
            vib.vibrate(PADRAO_VIBRACAO, 0);
        }
        vibrador = vib;
    }
}
