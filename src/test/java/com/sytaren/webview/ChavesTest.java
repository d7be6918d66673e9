/*
 * Robolectric tests of how encryption pickles are stored on disk. Values written through the
 * AndroidBridge object of a real MainActivity must land in the MegolmSessionStore database sealed,
 * yet read back unchanged through the store. CifraLocal must pass old plain values through, reject
 * a tampered copy and fail once its stored data key is lost. A hand-built version 1 database must
 * have its plain pickles sealed when the store first opens it. Before each test, the static caches
 * in both classes are dropped so every test opens its own files, and emBruto reads columns
 * straight from SQLite to see what was really written.
 */
package com.sytaren.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sytaren.stubs.Arranque;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/** A guarda das chaves de cifra (issue 6): o espelho pela ponte, a CifraLocal e a subida v1→v3. */
@RunWith(RobolectricTestRunner.class)
public class ChavesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void anfitriao() throws IOException {
        // Runs once before any test in the class; the value it returns is not needed here.
        Arranque.preparar();
    }

    /** As caches estáticas apontariam para os ficheiros do teste anterior. */
    @Before
    public void limparCaches() throws Exception {
        // Each cached instance is closed first, if it can be, so its open database handle is
        // released before the reference is set to null and rebuilt on next use.
        for (Field f : new Field[]{MegolmSessionStore.class.getDeclaredField("instancia"),
                CifraLocal.class.getDeclaredField("chaveDados")}) {
            f.setAccessible(true);
            if (f.get(null) instanceof AutoCloseable) ((AutoCloseable) f.get(null)).close();
            f.set(null, null);
        }
    }

    /** O pickle guardado em bruto na base de dados. */
    private String emBruto(String sql) {
        // Opens the file read-only by path, outside the store, so no upgrade or decryption
        // happens; gives the first column of the first row, or null when there are no rows.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                app.getDatabasePath("megolm_sessions.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void espelharChavesPelaPonte() throws Exception {
        // onCreate sets the WebView as the content view, so it is the only child of
        // android.R.id.content, and its registered AndroidBridge is the same object the page would
        // call.
        WebView webView = (WebView) ((ViewGroup) Robolectric.buildActivity(MainActivity.class)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        WebAppInterface ponte =
                (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");

        ponte.guardarSessaoInbound("c9:dev2:s1", "PICKLE-MEGOLM");
        ponte.guardarContaOlm("DEV-601", "user601", "PICKLE-CONTA");
        ponte.guardarSessoesOlm("user601", "chaveIdentidade", "[\"PICKLE-OLM\"]");
        MegolmSessionStore store = MegolmSessionStore.obter(app);
        // Fila única: a última gravação feita quer dizer que as outras também.
        for (int i = 0; i < 100 && store.obterSessoesOlm("user601", "chaveIdentidade") == null; i++) {
            Thread.sleep(50);
        }
        // Runs callbacks that the writes may have posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        for (String sql : new String[]{"SELECT pickle FROM sessoes", "SELECT pickle FROM contas_olm",
                "SELECT pickles FROM sessoes_olm"}) {
            // A raw value must carry the c1: prefix and no trace of its plain text; the message
            // shows the SQL and the raw value on failure.
            String bruto = emBruto(sql);
            assertTrue(sql + ": " + bruto, bruto.startsWith("c1:") && !bruto.contains("PICKLE"));
        }
        // Reading through the store gives back the original values, so sealing is invisible to
        // callers.
        assertEquals("PICKLE-MEGOLM", store.obterPickle("c9:dev2:s1"));
        MegolmSessionStore.ContaOlm conta = store.contaActiva();
        assertEquals("user601", conta.conta);
        assertEquals("DEV-601", conta.deviceId);
        assertEquals("PICKLE-CONTA", conta.pickle);
        assertEquals("[\"PICKLE-OLM\"]", store.obterSessoesOlm("user601", "chaveIdentidade"));
    }

    @Test
    public void regrasDaCifraLocal() throws Exception {
        // A value not in the sealed format comes back as it is, so old plain pickles stay
        // readable.
        assertEquals("pickle antigo", CifraLocal.decifrar(app, "pickle antigo"));

        String selado = CifraLocal.cifrar(app, "segredo");
        assertEquals("segredo", CifraLocal.decifrar(app, selado));
        char[] c = selado.toCharArray();
        // Swapping A and B always changes the character; the altered copy decrypts to null instead
        // of throwing.
        c[20] = c[20] == 'A' ? 'B' : 'A';
        assertNull(CifraLocal.decifrar(app, new String(c)));

        // Outra chave de dados (a guardada perdeu-se): a cópia antiga já não abre.
        app.getSharedPreferences("sytaren_cifra_local", Context.MODE_PRIVATE).edit().clear().commit();
        // Without dropping the cached key, the old key would still be in memory and would open the
        // copy.
        limparCaches();
        assertNull(CifraLocal.decifrar(app, selado));
    }

    @Test
    public void subidaDaV1CifraOsPicklesEmClaro() {
        File ficheiro = app.getDatabasePath("megolm_sessions.db");
        ficheiro.getParentFile().mkdirs();
        try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(ficheiro, null)) {
            v1.execSQL("CREATE TABLE sessoes (chave TEXT PRIMARY KEY, pickle TEXT NOT NULL)");
            v1.execSQL("INSERT INTO sessoes VALUES ('c8:dev:s8', 'PICKLE-V1')");
            // Version 1 makes the store's open run its upgrade on this file.
            v1.setVersion(1);
        }

        // The first obter upgrades the file; the value still reads as the original.
        assertEquals("PICKLE-V1", MegolmSessionStore.obter(app).obterPickle("c8:dev:s8"));
        assertTrue(emBruto("SELECT pickle FROM sessoes").startsWith("c1:"));
    }
}
