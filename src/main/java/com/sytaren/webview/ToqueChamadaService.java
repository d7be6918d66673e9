package com.sytaren.webview;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Serviço em 1.º plano que mantém o toque de uma chamada e a respectiva
 * notificação. Pára quando o toque termina ou por timeout.
 */
public class ToqueChamadaService extends Service {

    private static final String TAG = "ToqueChamadaService";
    private static final String EXTRA_NOTIFICACAO = "notificacao";
    private static final String EXTRA_ID = "id";
    static final long TEMPO_TOQUE_MS = 45000L;

    /**
     * Static and on the main looper, so the static helpers and every service instance post to one
     * queue; it outlives the service.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** id da chamada cujo toque/serviço está activo; -1 se nenhum. */
    static volatile int idActivo = -1;

    static void iniciar(Context contexto, int id, String audio,
                        String origemNome, String origemId,
                        String destinoNome, String destinoId) {
        Context app = contexto.getApplicationContext();
        Notification repassada = SytaRenMessagingService.notificacaoChamada(
                app, id, audio, origemNome, origemId, destinoNome, destinoId);
        Intent intent = new Intent(app, ToqueChamadaService.class)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NOTIFICACAO, repassada);
        try {
            // Once started this way, onStartCommand must call startForeground, as it does whenever
            // a notification is present.
            ContextCompat.startForegroundService(app, intent);
        } catch (Exception e) {
            // Se o serviço não arrancar, publica a notificação e toca no próprio processo.
            Log.w(TAG, "Serviço do toque não arrancou", e);
            NotificationManager nm = (NotificationManager) app.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(id, repassada);
            // Played on the main thread, as in pararECancelar.
            handler.post(() -> ToqueChamada.tocar(app));
        }
    }

    /** Pára o toque e cancela a notificação desta chamada. */
    static void pararECancelar(Context contexto, int id) {
        Context app = contexto.getApplicationContext();
        handler.post(() -> {
            ToqueChamada.parar();
            cancelar(app, id);
        });
    }

    private static void cancelar(Context app, int id) {
        if (id == -1) return;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(id);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An id of -1 means none, and cancelar ignores it.
        int id = intent != null ? intent.getIntExtra(EXTRA_ID, -1) : -1;
        Notification n = intent != null
                ? intent.getParcelableExtra(EXTRA_NOTIFICACAO) : null;
        if (n == null) {
            stopSelf(); // sem notificação não há nada a tocar nem a manter
            return START_NOT_STICKY;
        }
        // Se startForeground falhar, publica a notificação e toca sem serviço em 1.º plano.
        try {
            // Types are only passed from Q on; 0 means no type.
            int tipo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    : 0;
            ServiceCompat.startForeground(this, id, n, tipo);
        } catch (Exception e) {
            Log.w(TAG, "startForeground falhou", e);
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(id, n);
            ToqueChamada.tocar(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        idActivo = id;
        // Um novo arranque substitui o temporizador anterior.
        handler.removeCallbacks(expirar);
        handler.postDelayed(expirar, TEMPO_TOQUE_MS);
        // Ao terminar o toque, terminar() liberta este serviço.
        ToqueChamada.tocar(this, this::terminar);
        return START_NOT_STICKY;
    }

    /**
     * The id is read before stopping the ringtone so that cancelar gets this call's id even if
     * terminar() resets idActivo to -1 in between, since cancelar skips -1.
     */
    private final Runnable expirar = () -> {
        int id = idActivo;
        ToqueChamada.parar();
        cancelar(ToqueChamadaService.this, id);
    };

    private void terminar() {
        idActivo = -1;
        handler.removeCallbacks(expirar);
        // DETACH leaves the notification showing after the service stops, so it is removed only
        // when expirar or pararECancelar cancels it by id.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The static handler would otherwise still hold expirar, and through it this destroyed
        // service, for up to 45 s.
        handler.removeCallbacks(expirar);
        super.onDestroy();
    }
}
