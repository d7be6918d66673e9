/*
 * Shows a full-screen incoming-call prompt that can appear over the lock screen, with text taken
 * from the launching intent, a pulsing accept button and a reject button. onCreate copies the
 * intent extras into fields that aceitar and rejeitar read later. Both buttons first hand notifTag
 * to ToqueChamadaService.pararECancelar. Accepting opens MainActivity with the target URL passed
 * through SytaRenMessagingService.urlComAutoAceitar. Rejecting broadcasts ACTION_REJECT_CALL to
 * NotifActionReceiver, which sends the rejection to the server. A main-thread timer finishes the
 * screen after TIMEOUT_MS, and onDestroy removes that timer and stops the animation.
 */
package com.sytaren.webview;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Ecrã completo de chamada recebida, também com o ecrã bloqueado. Verde = atender,
 * vermelho = rejeitar. Sem resposta, fecha-se ao fim de {@link #TIMEOUT_MS}.
 */
public class IncomingCallActivity extends AppCompatActivity {

    /**
     * EXTRA_CHAMADA_ID, EXTRA_THOK_HASHID and EXTRA_NOTIF_TAG use the same string values as
     * NotifActionReceiver's constants of the same name, so one intent's extras can be read by
     * either class.
     */
    static final String EXTRA_CHAMADA_ID = "chamada_id";
    static final String EXTRA_THOK_HASHID = "thok_hashid";
    static final String EXTRA_NOTIF_TAG = "notif_tag";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_BODY = "body";

    /**
     * When this timer fires it only calls finish(). It does not call cancelarNotificacao and sends
     * no rejection.
     */
    private static final long TIMEOUT_MS = 45_000L;

    private String url;
    private String chamadaId;
    private String thokHashid;
    /**
     * Holds -1 when the launching intent has no tag extra. Both buttons pass this value unchanged
     * to pararECancelar.
     */
    private int notifTag;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable instance is kept in a field so that removeCallbacks in onDestroy matches
     * the one posted in onCreate.
     */
    private final Runnable timeoutRunnable = this::finish;
    private ObjectAnimator pulsacao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so the lock-screen window settings are in place before
        // the first frame is drawn.
        aplicarFlagsEcraBloqueado();
        setContentView(R.layout.activity_incoming_call);
        MargensSistema.aplicar(this, ContextCompat.getColor(this, R.color.colorPrimary));

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);
        // This may be null. In that case aceitar opens MainActivity without a target URL.
        url = intent.getStringExtra("sytaren_target_url");
        chamadaId = intent.getStringExtra(EXTRA_CHAMADA_ID);
        thokHashid = intent.getStringExtra(EXTRA_THOK_HASHID);
        notifTag = intent.getIntExtra(EXTRA_NOTIF_TAG, -1);

        TextView tvRemetente = findViewById(R.id.tvRemetente);
        TextView tvCorpo = findViewById(R.id.tvCorpo);
        // A missing title falls back to the app name, and a missing body shows an empty line.
        tvRemetente.setText(title != null ? title : getString(R.string.app_name));
        tvCorpo.setText(body != null ? body : "");

        ImageButton btnAceitar = findViewById(R.id.btnAceitar);
        ImageButton btnRejeitar = findViewById(R.id.btnRejeitar);
        btnAceitar.setOnClickListener(v -> aceitar());
        btnRejeitar.setOnClickListener(v -> rejeitar());

        pulsar(btnAceitar);
        handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
    }

    // As teclas de volume calam o toque e não chegam a mudar o volume.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Only the key-down event stops the ringing. Returning true for both down and up
            // events consumes the key, so the system never changes the volume.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ToqueChamada.parar();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void pulsar(ImageButton view) {
        // Scales the button from 1 to 1.12 over 700 ms and back again, so one full pulse takes 1.4
        // s and repeats until cancelled. The animator is kept in a field so that onDestroy can
        // stop it.
        pulsacao = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.12f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.12f));
        pulsacao.setDuration(700);
        pulsacao.setRepeatCount(ObjectAnimator.INFINITE);
        pulsacao.setRepeatMode(ObjectAnimator.REVERSE);
        pulsacao.start();
    }

    private void aplicarFlagsEcraBloqueado() {
        // API 27 and newer use the activity methods and ask the keyguard to dismiss with no
        // callback. Older versions set window flags instead, and only that branch also keeps the
        // screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguard != null) {
                keyguard.requestDismissKeyguard(this, null);
            }
        } else {
            //noinspection deprecation
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    private void aceitar() {
        cancelarNotificacao();
        Intent open = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a MainActivity that is already in the task by clearing the activities
        // above it. NEW_TASK starts a task when none exists.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null) {
            open.putExtra("sytaren_target_url",
                    SytaRenMessagingService.urlComAutoAceitar(url));
        }
        startActivity(open);
        finish();
    }

    private void rejeitar() {
        cancelarNotificacao();
        // The rejection is broadcast only when both ids are present. Otherwise the screen just
        // closes after cancelling the notification.
        if (chamadaId != null && thokHashid != null) {
            Intent rejeitar = new Intent(this, NotifActionReceiver.class);
            rejeitar.setAction(NotifActionReceiver.ACTION_REJECT_CALL);
            rejeitar.putExtra(NotifActionReceiver.EXTRA_CHAMADA_ID, chamadaId);
            rejeitar.putExtra(NotifActionReceiver.EXTRA_THOK_HASHID, thokHashid);
            // The intent carries no notif_tag extra, so the receiver passes -1 to pararECancelar.
            sendBroadcast(rejeitar);
        }
        finish();
    }

    private void cancelarNotificacao() {
        ToqueChamadaService.pararECancelar(this, notifTag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timeoutRunnable);
        if (pulsacao != null) {
            pulsacao.cancel();
        }
    }
}
