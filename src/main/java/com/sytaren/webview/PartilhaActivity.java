/*
 * Receives a share intent, passes it to MainActivity in a new task with read permission on its
 * URIs, and then closes itself. It sets no content view, so it never shows a screen of its own.
 */
package com.sytaren.webview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PartilhaActivity extends Activity {

    @Override
    protected void onCreate(Bundle estadoGuardado) {
        super.onCreate(estadoGuardado);
        Intent recebido = getIntent();
        if (PartilhaRecebida.ePartilha(recebido)) {
            // Copying the incoming intent keeps its action, type, extras and clip data, so the
            // shared streams and text reach MainActivity unchanged.
            Intent abrirApp = new Intent(recebido);
            abrirApp.setComponent(new ComponentName(this, MainActivity.class));
            abrirApp.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(abrirApp);
            } catch (Exception erro) {
                Log.e("SytaRenPartilha", "Não foi possível abrir a app com a partilha", erro);
            }
        }
        // Also runs for non-share intents and for failed launches, so this activity never stays
        // open.
        finish();
    }
}
