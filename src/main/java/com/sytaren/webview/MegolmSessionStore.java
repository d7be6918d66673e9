package com.sytaren.webview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base de dados SQLite com as sessões megolm ({@code chave} → {@code pickle})
 * e as contas e sessões Olm. Os pickles são cifrados com {@link CifraLocal}
 * antes de entrarem na base de dados.
 */
final class MegolmSessionStore extends SQLiteOpenHelper {

    /**
     * v2 acrescenta «contas_olm»/«sessoes_olm»; v3 cifra os pickles já guardados.
     */
    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "megolm_sessions.db";
    private static final String TABLE = "sessoes";
    private static final String COL_CHAVE = "chave";
    private static final String COL_PICKLE = "pickle";
    private static final String TABLE_CONTAS = "contas_olm";
    private static final String TABLE_SESSOES_OLM = "sessoes_olm";

    /**
     * A single instance, built from the application context, so it never holds an activity.
     */
    private static volatile MegolmSessionStore instancia;

    static MegolmSessionStore obter(Context context) {
        if (instancia == null) {
            synchronized (MegolmSessionStore.class) {
                if (instancia == null) {
                    instancia = new MegolmSessionStore(context.getApplicationContext());
                }
            }
        }
        return instancia;
    }

    private final Context context;

    private MegolmSessionStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_CHAVE + " TEXT PRIMARY KEY, "
                + COL_PICKLE + " TEXT NOT NULL)");
        criarTabelasOlm(db);
    }

    /**
     * IF NOT EXISTS lets both onCreate and the v1→v2 upgrade call this.
     */
    private static void criarTabelasOlm(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTAS + " ("
                + "conta TEXT PRIMARY KEY, "
                + "device_id TEXT NOT NULL, "
                + "pickle TEXT NOT NULL, "
                + "actualizada_em INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SESSOES_OLM + " ("
                + "conta TEXT NOT NULL, "
                + "identity_key TEXT NOT NULL, "
                + "pickles TEXT NOT NULL, "
                + "PRIMARY KEY (conta, identity_key))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versaoAntiga, int versaoNova) {
        // The steps add up: a v1 database runs both blocks in order. The tables must exist before
        // the v3 step encrypts their rows.
        if (versaoAntiga < 2) {
            criarTabelasOlm(db);
        }
        if (versaoAntiga < 3) {
            // Os pickles guardados antes da v3 estão em claro: cifram-se aqui.
            cifrarExistentes(db, TABLE, COL_CHAVE, COL_PICKLE);
            cifrarExistentes(db, TABLE_CONTAS, "conta", "pickle");
            // sessoes_olm has a composite key, so rowid identifies a single row.
            cifrarExistentes(db, TABLE_SESSOES_OLM, "rowid", "pickles");
        }
    }

    /**
     * Cifra, uma a uma, as linhas que ainda trazem o pickle em claro.
     */
    private void cifrarExistentes(
            SQLiteDatabase db, String tabela, String colunaChave, String colunaPickle) {
        try (Cursor cursor = db.query(
                tabela, new String[]{colunaChave, colunaPickle},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String texto = cursor.getString(1);
                // Rows that are already encrypted are skipped, so running this again never
                // encrypts twice.
                if (CifraLocal.cifrado(texto)) continue;
                String[] chave = {cursor.getString(0)};
                try {
                    ContentValues values = new ContentValues();
                    values.put(colunaPickle, CifraLocal.cifrar(context, texto));
                    db.update(tabela, values, colunaChave + " = ?", chave);
                } catch (IllegalStateException semChave) {
                    // Sem chave para cifrar: apaga a linha em vez de a deixar em claro.
                    db.delete(tabela, colunaChave + " = ?", chave);
                }
            }
        }
    }

    /**
     * synchronized so guardarSeAusente's check-then-insert is atomic. This holds only against the
     * other synchronized methods; guardarConta and the Olm methods are not synchronized.
     */
    synchronized void guardar(String chave, String pickle) {
        ContentValues values = new ContentValues();
        values.put(COL_CHAVE, chave);
        values.put(COL_PICKLE, CifraLocal.cifrar(context, pickle));
        getWritableDatabase().insertWithOnConflict(
                TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Guarda a sessão só se ainda não houver uma com esta chave.
     *
     * @return true se a sessão foi guardada; false se já existia.
     */
    synchronized boolean guardarSeAusente(String chave, String pickle) {
        // obterPickle also returns null for a row that fails to decrypt, so such a row is
        // overwritten.
        if (obterPickle(chave) != null) return false;
        guardar(chave, pickle);
        return true;
    }

    /**
     * Guarda a conta Olm deste dispositivo, com o pickle cifrado
     * ({@link CifraLocal}).
     */
    void guardarConta(String conta, String deviceId, String pickle) {
        ContentValues values = new ContentValues();
        values.put("conta", conta);
        values.put("device_id", deviceId);
        values.put("pickle", CifraLocal.cifrar(context, pickle));
        // contaActiva picks the newest account by this value. Rows with the same millisecond have
        // no defined order.
        values.put("actualizada_em", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict(
                TABLE_CONTAS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A conta activa — a mais recentemente actualizada; null se não houver ou não decifrar. */
    ContaOlm contaActiva() {
        try (Cursor cursor = getReadableDatabase().query(
                TABLE_CONTAS, new String[]{"conta", "device_id", "pickle"},
                null, null, null, null, "actualizada_em DESC", "1")) {
            if (!cursor.moveToFirst()) return null;
            String pickle = CifraLocal.decifrar(context, cursor.getString(2));
            if (pickle == null) return null;
            return new ContaOlm(cursor.getString(0), cursor.getString(1), pickle);
        }
    }

    /**
     * Guarda os pickles das sessões Olm com um remetente; null ou "[]" apagam a linha.
     */
    void guardarSessoesOlm(String conta, String identityKey, String pickles) {
        SQLiteDatabase db = getWritableDatabase();
        // Only null and exactly "[]" delete the row. Any other string, even "", is encrypted and
        // stored.
        if (pickles == null || "[]".equals(pickles)) {
            db.delete(TABLE_SESSOES_OLM,
                    "conta = ? AND identity_key = ?", new String[]{conta, identityKey});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("conta", conta);
        values.put("identity_key", identityKey);
        values.put("pickles", CifraLocal.cifrar(context, pickles));
        db.insertWithOnConflict(
                TABLE_SESSOES_OLM, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    String obterSessoesOlm(String conta, String identityKey) {
        try (Cursor cursor = getReadableDatabase().query(
                TABLE_SESSOES_OLM, new String[]{"pickles"},
                "conta = ? AND identity_key = ?",
                new String[]{conta, identityKey}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            // Returns null both when the row is missing and when it fails to decrypt.
            return CifraLocal.decifrar(context, cursor.getString(0));
        }
    }

    /** Uma conta Olm; {@code pickle} já decifrado. */
    static final class ContaOlm {
        final String conta;
        final String deviceId;
        final String pickle;

        ContaOlm(String conta, String deviceId, String pickle) {
            this.conta = conta;
            this.deviceId = deviceId;
            this.pickle = pickle;
        }
    }

    /** Pickle da sessão para {@code chave}, ou null se ausente. */
    String obterPickle(String chave) {
        try (Cursor cursor = getReadableDatabase().query(
                TABLE, new String[]{COL_PICKLE}, COL_CHAVE + " = ?",
                new String[]{chave}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            return CifraLocal.decifrar(
                    context, cursor.getString(cursor.getColumnIndexOrThrow(COL_PICKLE)));
        }
    }
}
