/*
 * Routes call audio to the earpiece or the speaker, using process-wide static state. definir
 * stores the requested output, registers device listeners and applies it now, at 600 ms and at 2
 * s. After that, device changes are debounced into a single reapply 150 ms later. On API 31+,
 * aplicar picks a communication device; older versions only switch the speakerphone on or off. In
 * both cases the proximity wake lock is held while sound is judged to go to the earpiece. repor
 * drops the request, the listeners and the lock, and resets the output only if a request was
 * active.
 */
package com.sytaren.webview;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Para onde vai o som durante uma chamada: auricular ou altifalante.
 *
 * Com o som no auricular segura o sensor de proximidade. O estado é global do
 * processo.
 */
final class SaidaChamada {

    /**
     * The only two values definir accepts as a request.
     */
    static final String AURICULAR = "auricular";
    static final String ALTIFALANTE = "altifalante";

    private static final String TAG = "SaidaChamada";

    private static AudioManager gestorAudio;
    private static Context contextoApp;
    /**
     * Requested output, or null when none; aplicar does nothing while it is null.
     */
    private static String pedida;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared runnable, so one removeCallbacks cancels every pending reapply, timed or
     * debounced.
     */
    private static final Runnable reaplicar = SaidaChamada::aplicar;
    /**
     * Non-null only while the proximity lock is held.
     */
    private static PowerManager.WakeLock proximidade;
    private static AudioDeviceCallback ouvinteLigacoes;
    /** Um AudioManager.OnCommunicationDeviceChangedListener (API 31+). */
    private static Object ouvinteDispositivo;

    private SaidaChamada() {
    }

    /**
     * Aponta o som para a saída pedida. Qualquer outro valor, {@code null}
     * incluído, repõe a saída normal.
     */
    static void definir(Context contexto, String opcao) {
        // The application context is kept for the PowerManager lookup in segurarProximidade.
        contextoApp = contexto.getApplicationContext();
        gestorAudio = (AudioManager) contextoApp.getSystemService(Context.AUDIO_SERVICE);
        if (gestorAudio == null) return;
        // For example, null or "" both end in repor.
        if (!AURICULAR.equals(opcao) && !ALTIFALANTE.equals(opcao)) {
            repor();
            return;
        }
        pedida = opcao;
        ouvir();
        aplicar();
        // Reaplica mais tarde, caso o sistema mude a saída entretanto.
        handler.removeCallbacks(reaplicar);
        handler.postDelayed(reaplicar, 600L);
        handler.postDelayed(reaplicar, 2000L);
    }

    /**
     * Larga o pedido, os ouvintes e a proximidade, e repõe a saída do sistema.
     */
    static void repor() {
        handler.removeCallbacks(reaplicar);
        // Output is reset only when this class had requested one, so calling repor while idle
        // leaves the system audio alone.
        boolean estavaPedida = pedida != null;
        pedida = null;
        largarOuvintes();
        largarProximidade();
        if (!estavaPedida || gestorAudio == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                gestorAudio.clearCommunicationDevice();
            } else {
                gestorAudio.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "Não deu para repor a saída", e);
        }
    }

    /**
     * Escolhe o dispositivo e gere a proximidade. Corre de novo sempre que os
     * dispositivos mudam.
     */
    private static void aplicar() {
        if (pedida == null || gestorAudio == null) return;
        try {
            boolean altifalante = ALTIFALANTE.equals(pedida);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // If the speaker is requested and none is available, nothing changes, including
                // the proximity lock.
                List<AudioDeviceInfo> saidas = gestorAudio.getAvailableCommunicationDevices();
                AudioDeviceInfo alvo = escolher(saidas, altifalante);
                if (alvo == null) return;
                AudioDeviceInfo actual = gestorAudio.getCommunicationDevice();
                // Devices are compared by id, and the device is set only when it differs.
                if (actual == null || actual.getId() != alvo.getId()) {
                    gestorAudio.setCommunicationDevice(alvo);
                }
                // Proximity follows the device actually chosen: an earpiece request that lands on
                // a headset releases the lock.
                if (alvo.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    segurarProximidade();
                } else {
                    largarProximidade();
                }
            } else {
                // Antes da API 31 só há o altifalante ligado ou desligado.
                if (gestorAudio.isSpeakerphoneOn() != altifalante) {
                    gestorAudio.setSpeakerphoneOn(altifalante);
                }
                // Before API 31, an earpiece request with headphones attached leaves the sound in
                // the headphones, so the screen is not locked.
                if (!altifalante && !temAuscultadores()) {
                    segurarProximidade();
                } else {
                    largarProximidade();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Não deu para escolher a saída " + pedida, e);
        }
    }

    /**
     * For the speaker, returns the first built-in speaker or null. Otherwise returns the first
     * external headset in list order, else the earpiece, else null. For example, [earpiece,
     * Bluetooth SCO] with altifalante false gives the SCO device.
     */
    private static AudioDeviceInfo escolher(List<AudioDeviceInfo> saidas, boolean altifalante) {
        AudioDeviceInfo embutido = null;
        AudioDeviceInfo externo = null;
        for (AudioDeviceInfo disp : saidas) {
            switch (disp.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    if (altifalante) return disp;
                    break;
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    embutido = disp;
                    break;
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    if (externo == null) externo = disp;
                    break;
            }
        }
        if (altifalante) return null;
        if (externo != null) return externo;
        return embutido;
    }

    /**
     * Used only on the pre-API-31 path. It checks the legacy flags first, then scans the outputs
     * for a wired, SCO or USB headset.
     */
    private static boolean temAuscultadores() {
        if (gestorAudio == null) return false;
        if (gestorAudio.isWiredHeadsetOn() || gestorAudio.isBluetoothScoOn()) {
            return true;
        }
        for (AudioDeviceInfo disp : gestorAudio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (disp.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return true;
            }
        }
        return false;
    }

    /**
     * Liga os ouvintes que mandam reaplicar quando os dispositivos mudam.
     */
    private static void ouvir() {
        if (gestorAudio == null) return;
        // Both listeners are registered only once; a second definir call does not add duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ouvinteDispositivo == null) {
            ouvirDispositivoS();
        }
        if (ouvinteLigacoes != null) return;
        ouvinteLigacoes = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] adicionados) {
                agendar();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removidos) {
                agendar();
            }
        };
        // Device callbacks run on the main looper handler.
        gestorAudio.registerAudioDeviceCallback(ouvinteLigacoes, handler);
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private static void ouvirDispositivoS() {
        // The executor posts to the main handler, so the listener runs on the same thread as
        // aplicar.
        Executor executor = handler::post;
        AudioManager.OnCommunicationDeviceChangedListener listener =
                dispositivo -> agendar();
        gestorAudio.addOnCommunicationDeviceChangedListener(executor, listener);
        ouvinteDispositivo = listener;
    }

    /**
     * Pequeno debounce: várias mudanças seguidas dão uma só reaplicação.
     */
    private static void agendar() {
        // Several changes within 150 ms collapse into one aplicar, because each change pushes the
        // run back.
        handler.removeCallbacks(reaplicar);
        handler.postDelayed(reaplicar, 150L);
    }

    private static void largarOuvintes() {
        if (gestorAudio == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ouvinteDispositivo != null) {
            try {
                gestorAudio.removeOnCommunicationDeviceChangedListener(
                        (AudioManager.OnCommunicationDeviceChangedListener) ouvinteDispositivo);
            } catch (Exception ignorado) {
            }
        }
        // The reference is dropped even if removal threw, so ouvir can register again later.
        ouvinteDispositivo = null;
        if (ouvinteLigacoes != null) {
            try {
                gestorAudio.unregisterAudioDeviceCallback(ouvinteLigacoes);
            } catch (Exception ignorado) {
            }
            ouvinteLigacoes = null;
        }
    }

    /**
     * Desliga o ecrã junto à cara enquanto o som sai pelo auricular.
     */
    @SuppressWarnings("deprecation")
    private static void segurarProximidade() {
        // The lock is taken at most once; contextoApp is null until definir has run.
        if (proximidade != null || contextoApp == null) return;
        PowerManager pm = (PowerManager) contextoApp.getSystemService(Context.POWER_SERVICE);
        if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            return;
        }
        try {
            PowerManager.WakeLock trinco = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "sytaren:chamada-proximidade");
            // Because the lock is not reference-counted, one release frees it however many times
            // aplicar tried to hold it.
            trinco.setReferenceCounted(false);
            trinco.acquire();
            proximidade = trinco;
        } catch (Exception e) {
            Log.w(TAG, "Sem sensor de proximidade", e);
        }
    }

    @SuppressWarnings("deprecation")
    private static void largarProximidade() {
        PowerManager.WakeLock trinco = proximidade;
        if (trinco == null) return;
        try {
            // The screen turns back on only once nothing is near the sensor.
            trinco.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        } catch (Exception ignorado) {
        }
        proximidade = null;
    }
}
