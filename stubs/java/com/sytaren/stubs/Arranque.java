package com.sytaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * O arranque da app com o Robolectric a fazer de telemóvel: põe no lugar o que o telemóvel e o
 * site dariam (a keystore do dispositivo, o servidor do site em 127.0.0.1 e uma sessão aberta) e
 * abre a activity do lançador, como o sistema faria. Mostra a página carregada e a ponte.
 * Corre com: mvn -B -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    private static ServidorSite servidor;

    /**
     * Instala a keystore do dispositivo e arranca (uma vez por sandbox) o servidor do site, com o
     * endereço do site apontado para ele. O Robolectric cria os receptores do manifesto (que leem
     * BuildConfig) antes de cada teste: chamar num @BeforeClass de cada classe de testes.
     */
    public static synchronized ServidorSite preparar() throws IOException {
        ChavesDispositivo.instalar();
        if (servidor == null) {
            servidor = new ServidorSite().iniciar();
            System.setProperty("sytaren.site", servidor.endereco());
        }
        return servidor;
    }

    /** Abre uma sessão no site e guarda os seus cookies na WebView, como um login na página. */
    public static void entrar() throws IOException {
        for (String cookie : preparar().abrirSessao()) {
            CookieManager.getInstance().setCookie(servidor.endereco(), cookie);
        }
    }

    @BeforeClass
    public static void antes() throws IOException {
        preparar();
    }

    @Test
    public void arrancar() throws Exception {
        entrar();
        Context app = RuntimeEnvironment.getApplication();
        Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> classe = Class.forName(lancador.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(classe, lancador).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Página: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Ponte AndroidBridge: "
                + shadowOf(webView).getJavascriptInterface("AndroidBridge").getClass().getName());
    }
}
