/*
 * Gathers what another app shared through ACTION_SEND or ACTION_SEND_MULTIPLE: content URIs,
 * trimmed text and a subject. deIntent filters the URIs, resolves each one's name, MIME type and
 * size into an Item, and returns null when nothing usable is left. json() summarises the items and
 * text. ler() then streams a file's bytes in Base64 chunks, keeping one open stream between calls
 * so that sequential reads don't reopen the file; fechar() releases it.
 */
package com.sytaren.webview;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PartilhaRecebida {

    private static final String TAG = "SytaRenPartilha";
    /**
     * Upper bound on one ler() chunk, 4194304 bytes, whatever maximo the caller asks for.
     */
    private static final int BLOCO_MAX = 4 * 1024 * 1024;

    static final class Item {
        final Uri uri;
        final String nome;
        final String tipo;
        /**
         * -1 when the provider reports no size.
         */
        final long tamanho;

        Item(Uri uri, String nome, String tipo, long tamanho) {
            this.uri = uri;
            this.nome = nome;
            this.tipo = tipo;
            this.tamanho = tamanho;
        }
    }

    final List<Item> itens;
    final String texto;
    final String assunto;
    /**
     * Stream shared by successive ler() calls. It is valid only together with indiceAberto and
     * posicaoAberta, which give the item it belongs to and how many bytes have been consumed.
     */
    private InputStream aberto;
    private int indiceAberto = -1;
    private long posicaoAberta;

    private PartilhaRecebida(List<Item> itens, String texto, String assunto) {
        this.itens = itens;
        this.texto = texto;
        this.assunto = assunto;
    }

    static boolean ePartilha(Intent intent) {
        if (intent == null) {
            return false;
        }
        String acao = intent.getAction();
        return Intent.ACTION_SEND.equals(acao)
                || Intent.ACTION_SEND_MULTIPLE.equals(acao);
    }

    static PartilhaRecebida deIntent(Context contexto, Intent intent) {
        if (!ePartilha(intent)) {
            return null;
        }
        List<Uri> uris = new ArrayList<>();
        // Multiple shares carry a list of URIs and single shares carry one; non-Uri parcelables
        // are dropped in both cases.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Parcelable> extra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (extra != null) {
                for (Parcelable item : extra) {
                    if (item instanceof Uri) {
                        uris.add((Uri) item);
                    }
                }
            }
        } else {
            Object item = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (item instanceof Uri) {
                uris.add((Uri) item);
            }
        }

        // Clip data is consulted only when EXTRA_STREAM gave nothing, so the same URI is never
        // counted twice.
        if (uris.isEmpty() && intent.getClipData() != null) {
            ClipData clip = intent.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }

        List<Item> ficheiros = new ArrayList<>();
        for (Uri uri : uris) {
            if (!uriAceite(contexto, uri)) {
                Log.w(TAG, "URI partilhado recusado: " + uri);
                continue;
            }
            // Passing ficheiros.size() numbers fallback names by accepted files only, so skipped
            // URIs leave no gaps.
            ficheiros.add(descrever(contexto, uri, intent.getType(), ficheiros.size()));
        }

        CharSequence texto = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String assunto = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // Text that is only whitespace counts as absent, just like an empty subject.
        String textoLimpo = texto != null ? texto.toString().trim() : null;
        if (TextUtils.isEmpty(textoLimpo)) {
            textoLimpo = null;
        }
        if (TextUtils.isEmpty(assunto)) {
            assunto = null;
        }
        // A subject alone is not enough to count as a share.
        if (ficheiros.isEmpty() && textoLimpo == null) {
            return null;
        }
        return new PartilhaRecebida(ficheiros, textoLimpo, assunto);
    }

    private static boolean uriAceite(Context contexto, Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme())) {
            return false;
        }
        String autoridade = uri.getAuthority();
        return autoridade != null && !autoridade.startsWith(contexto.getPackageName());
    }

    private static Item descrever(Context contexto, Uri uri, String tipoIntent, int indice) {
        ContentResolver resolver = contexto.getContentResolver();
        String nome = null;
        long tamanho = -1;
        // Metadata is best effort: a missing cursor, column or value, or a query that throws,
        // leaves the name null and the size at -1.
        try (Cursor cursor = resolver.query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int colunaNome = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int colunaTamanho = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (colunaNome >= 0 && !cursor.isNull(colunaNome)) {
                    nome = cursor.getString(colunaNome);
                }
                if (colunaTamanho >= 0 && !cursor.isNull(colunaTamanho)) {
                    tamanho = cursor.getLong(colunaTamanho);
                }
            }
        } catch (Exception erro) {
            Log.w(TAG, "Sem metadados para " + uri, erro);
        }

        String tipo = null;
        try {
            tipo = resolver.getType(uri);
        } catch (Exception ignorado) { }
        if (TextUtils.isEmpty(tipo) || tipo.endsWith("/*")) {
            String extensao = nome != null
                    ? MimeTypeMap.getFileExtensionFromUrl(nome.replace(' ', '_'))
                    : null;
            String doNome = TextUtils.isEmpty(extensao) ? null
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensao.toLowerCase(Locale.ROOT));
            if (doNome != null) {
                tipo = doNome;
            } else if (tipoIntent != null && !tipoIntent.contains("*")) {
                tipo = tipoIntent;
            } else {
                tipo = "application/octet-stream";
            }
        }

        if (TextUtils.isEmpty(nome)) {
            String extensao = MimeTypeMap.getSingleton().getExtensionFromMimeType(tipo);
            // For example, the first accepted item of type image/png with no name becomes
            // partilha-1.png; with an unknown type it is just partilha-1.
            nome = "partilha-" + (indice + 1) + (extensao != null ? "." + extensao : "");
        }
        // Keeps only the text after the last slash, so a/b/c.txt becomes c.txt. A name with no
        // slash is left unchanged because lastIndexOf gives -1.
        nome = nome.substring(nome.lastIndexOf('/') + 1);
        return new Item(uri, nome, tipo, tamanho);
    }

    String json() {
        try {
            JSONObject objeto = new JSONObject();
            JSONArray ficheiros = new JSONArray();
            for (Item item : itens) {
                ficheiros.put(new JSONObject()
                        .put("nome", item.nome)
                        .put("tipo", item.tipo)
                        .put("tamanho", item.tamanho));
            }
            objeto.put("ficheiros", ficheiros);
            // JSONObject.NULL keeps the keys present with a null value; a plain null would remove
            // them.
            objeto.put("texto", texto == null ? JSONObject.NULL : texto);
            objeto.put("assunto", assunto == null ? JSONObject.NULL : assunto);
            return objeto.toString();
        } catch (Exception erro) {
            // Fallback when building the JSON throws: an empty file list with no text or subject
            // keys.
            return "{\"ficheiros\":[]}";
        }
    }

    /**
     * Returns a Base64 chunk of up to min(maximo, BLOCO_MAX) bytes starting at offset, "" at or
     * past the end, and null for bad arguments or a failure. Synchronized because all calls share
     * the single open stream.
     */
    synchronized String ler(Context contexto, int indice, long offset, int maximo) {
        if (indice < 0 || indice >= itens.size() || offset < 0 || maximo <= 0) {
            return null;
        }
        int quantidade = Math.min(maximo, BLOCO_MAX);
        try {
            // Reuses the open stream only for the same item and an offset equal to the bytes
            // already consumed. Reading 0 then 1048576 of item 0 continues the stream; any other
            // offset reopens the file and skips ahead.
            if (aberto == null || indiceAberto != indice || posicaoAberta != offset) {
                fecharStream();
                aberto = contexto.getContentResolver().openInputStream(itens.get(indice).uri);
                if (aberto == null) {
                    return null;
                }
                indiceAberto = indice;
                posicaoAberta = 0;
                // skip() may return 0 before the end, so one byte is read to tell a stall from end
                // of stream. A -1 from that read stops the loop.
                while (posicaoAberta < offset) {
                    long saltados = aberto.skip(offset - posicaoAberta);
                    if (saltados <= 0) {
                        if (aberto.read() < 0) {
                            break;
                        }
                        saltados = 1;
                    }
                    posicaoAberta += saltados;
                }
                // The offset lies beyond the end of the file.
                if (posicaoAberta < offset) {
                    return "";
                }
            }
            byte[] buffer = new byte[quantidade];
            int total = 0;
            // Keeps reading until the buffer is full or the stream ends, because a single read may
            // return fewer bytes than asked.
            while (total < quantidade) {
                int lidos = aberto.read(buffer, total, quantidade - total);
                if (lidos < 0) {
                    break;
                }
                total += lidos;
            }
            posicaoAberta += total;
            // No bytes means end of file, so the stream is released before the next call.
            if (total == 0) {
                fecharStream();
                return "";
            }
            // NO_WRAP yields a single line with no newline characters.
            return Base64.encodeToString(buffer, 0, total, Base64.NO_WRAP);
        } catch (Exception erro) {
            Log.w(TAG, "Falha a ler o ficheiro partilhado " + indice, erro);
            // Closing after a failure makes the next call reopen the stream and skip to its offset
            // instead of reusing a broken stream.
            fecharStream();
            return null;
        }
    }

    /**
     * Public entry for releasing the stream. It takes the same lock as ler(), so it cannot close a
     * stream in the middle of a read.
     */
    synchronized void fechar() {
        fecharStream();
    }

    private void fecharStream() {
        if (aberto != null) {
            try {
                aberto.close();
            } catch (IOException ignorado) { }
        }
        // Resetting indiceAberto to -1 makes the next ler() reopen, whatever index it asks for.
        aberto = null;
        indiceAberto = -1;
        posicaoAberta = 0;
    }
}
