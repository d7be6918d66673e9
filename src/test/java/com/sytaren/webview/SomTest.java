/*
 * Robolectric tests of call audio and beeps driven through the page bridge. Each test opens
 * MainActivity, takes the WebAppInterface registered on its WebView as "AndroidBridge", calls
 * bridge methods and then checks the AudioManager, Vibrator, SoundPool and MediaPlayer shadows.
 * The media shadows are set before the activity is built, so every player the app creates lands in
 * leitores, and ultimo and estado read the newest one. SonsBip keeps its pool and loaded set in
 * static fields that outlive a test, so tests reset them by reflection before relying on them.
 * Each test closes with ecra.destroy().
 */
package com.sytaren.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static android.media.AudioDeviceInfo.*;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.content.Context;
import android.media.*;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import com.sytaren.stubs.Arranque;
import java.io.IOException;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SomTest {

    @BeforeClass public static void anfitriao() throws IOException { Arranque.preparar(); }

    /**
     * Players in creation order, filled by the create listener; JUnit makes a new instance per
     * test, so each test starts with an empty list.
     */
    private final List<MediaPlayer> leitores = new ArrayList<>();
    private ActivityController<MainActivity> ecra;
    private MainActivity a;
    private AudioManager am;
    private Vibrator vib;
    private WebAppInterface ponte;

    @Before
    public void abrir() {
        // Qualquer som "existe"; os leitores criados ficam à vista.
        ShadowMediaPlayer.setMediaInfoProvider(f -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, sombra) -> leitores.add(mp));
        ecra = Robolectric.buildActivity(MainActivity.class).setup();
        a = ecra.get();
        am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        vib = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        WebView wv = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is the first child of the content view, and the bridge is looked up under
        // the name the page uses.
        ponte = (WebAppInterface) shadowOf(wv).getJavascriptInterface("AndroidBridge");
    }

    /**
     * Runs the tasks posted to the main looper, so work a bridge call posts has happened before
     * the asserts.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Newest player; throws IndexOutOfBoundsException if none has been created yet.
     */
    private MediaPlayer ultimo() { return leitores.get(leitores.size() - 1); }

    private ShadowMediaPlayer.State estado() { return shadowOf(ultimo()).getState(); }

    // O AudioDeviceInfoBuilder dá a todas o id 0; num telemóvel são distintos.
    private void saidas(int... tipos) {
        List<AudioDeviceInfo> l = new ArrayList<>();
        for (int t : tipos) {
            AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(t).build();
            // Gives each device a distinct id through mPort.mHandle.mId, numbered from 1 in list
            // order, e.g. saidas(EARPIECE, SPEAKER) gives ids 1 and 2, so the app can tell the
            // outputs apart.
            setField(getField(getField(d, "mPort"), "mHandle"), "mId", l.size() + 1);
            l.add(d);
        }
        shadowOf(am).setAvailableCommunicationDevices(l);
    }

    private int saida(String modo) {
        // Asks for an output mode, lets it apply, and returns the type of the communication device
        // the AudioManager now holds.
        ponte.definirSaidaChamada(modo);
        idle();
        return am.getCommunicationDevice().getType();
    }

    @Test
    public void volumeSaidaEToqueDaChamada() {
        saidas(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER);
        ponte.definirVolumeChamada("chamada");
        assertEquals(TYPE_BUILTIN_SPEAKER, saida("altifalante"));
        // After definirVolumeChamada("chamada") the volume keys control STREAM_VOICE_CALL.
        assertEquals(AudioManager.STREAM_VOICE_CALL, a.getVolumeControlStream());
        assertEquals(TYPE_BUILTIN_EARPIECE, saida("auricular"));

        ponte.tocarToqueChamada();
        idle();
        assertTrue(ToqueChamada.aTocar() && shadowOf(vib).isVibrating());
        // The ringtone's player is the newest one and must be STARTED while ringing and vibrating;
        // stopping leaves it in END.
        assertEquals(STARTED, estado());
        ponte.pararToqueChamada();
        idle();
        assertFalse(ToqueChamada.aTocar() || shadowOf(vib).isVibrating());
        assertEquals(END, estado());
        // A tecla de volume cala o toque.
        ponte.tocarToqueChamada();
        idle();
        // The activity must consume volume-down (true), and that key alone silences both sound and
        // vibration.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(ToqueChamada.aTocar() || shadowOf(vib).isVibrating());
        ecra.destroy();
    }

    @Test
    public void bipsPorSlotEBipImportante() {
        // A pool estática de um teste anterior não serve.
        setStaticField(SonsBip.class, "pool", null);
        ((Set<?>) getStaticField(SonsBip.class, "carregados")).clear();
        String[] slots = {"receber", "enviar", "reagir"};
        int[] sons = {R.raw.bip_receber, R.raw.bip_enviar, R.raw.bip_reagir};
        // O primeiro bip fica pendente até a pool acabar de carregar.
        ponte.tocarBip("enviar");
        idle();
        var sp = shadowOf((SoundPool) getStaticField(SonsBip.class, "pool"));
        // The first beep asked for before loading finishes is held back and not played yet.
        assertFalse(sp.wasResourcePlayed(R.raw.bip_enviar));
        for (int som : sons) sp.notifyResourceLoaded(som, true);
        // Once all three resources report loaded, the held "enviar" beep plays.
        assertTrue(sp.wasResourcePlayed(R.raw.bip_enviar));
        for (int i = 0; i < 3; i++) {
            sp.clearPlayed();
            ponte.tocarBip(slots[i]);
            idle();
            // Each slot plays only its own sound: for i = 1 ("enviar") only sons[1] is marked
            // played.
            for (int j = 0; j < 3; j++) assertEquals(i == j, sp.wasResourcePlayed(sons[j]));
        }

        // O importante (em segundos) toca em loop até ao seu tempo...
        ponte.tocarBipImportante(10);
        idle();
        assertTrue(ultimo().isLooping());
        assertTrue(shadowOf(ultimo()).getSourceUri().toString().endsWith("/" + R.raw.bip_importante));
        // The argument is seconds: with 10, the loop is still STARTED at 9 s and reaches END at 10
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(STARTED, estado());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(END, estado());
        // ...ou até a activity fechar (limparSessoes).
        ponte.tocarBipImportante(0);
        idle();
        assertEquals(STARTED, estado());
        ecra.destroy();
        assertEquals(END, estado());
    }

    @Test
    public void regrasDaSaidaEDoModoDeToque() {
        // O auscultador ganha ao auricular; sem altifalante, nada muda.
        saidas(TYPE_BUILTIN_EARPIECE, TYPE_WIRED_HEADSET);
        // With a wired headset present both modes pick it, since no speaker is in the list.
        assertEquals(TYPE_WIRED_HEADSET, saida("auricular"));
        assertEquals(TYPE_WIRED_HEADSET, saida("altifalante"));

        // Em vibração: o toque só vibra e os bips calam-se; em silêncio, nada.
        setStaticField(SonsBip.class, "pool", null);
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ponte.tocarToqueChamada();
        ponte.tocarBip("receber");
        idle();
        // In vibrate mode the ringtone creates no player but vibrates, and the beep leaves the
        // pool null.
        assertTrue(leitores.isEmpty() && shadowOf(vib).isVibrating());
        assertNull(getStaticField(SonsBip.class, "pool"));
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ponte.tocarToqueChamada();
        idle();
        // In silent mode a new ringtone neither sounds nor vibrates.
        assertFalse(ToqueChamada.aTocar() || shadowOf(vib).isVibrating());
        ecra.destroy();
    }
}
