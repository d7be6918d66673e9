package com.sytaren.webview;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Selector nativo de áudios (input file accept=audio/*).
 *
 * Lê o MediaStore (com duração/tamanho e possibilidade de ouvir antes
 * de escolher), com "Outros ficheiros" via selector do sistema para áudios
 * que não apareçam na lista. Único -> devolve de imediato;
 * múltiplo -> permite vários e tem "Enviar".
 *
 * A pré-escuta usa um MediaPlayer.
 */
public class AudioPickerActivity extends AppCompatActivity {

    private static final String TAG = "AudioPicker";
    /**
     * Boolean intent extra; when it is absent or false, a tap on a row returns that single audio
     * immediately.
     */
    public static final String EXTRA_MULTIPLO = "multiplo";

    private static final int TEXTO = 0xFF111827;     // gray-900
    private static final int TEXTO_SEC = 0xFF6B7280; // gray-500
    private static final int SELECCAO = 0xFFEEF2F9;
    private static final int NAVY = 0xFF0F2D5E;
    private static final int DOURADO = 0xFFC9A84C;
    private static final int NAVY_ESC = 0xFF0A1F42;

    /**
     * Copied from EXTRA_MULTIPLO in onCreate and not changed afterwards; it decides how escolher
     * treats a tap and whether the system picker may return several items.
     */
    private boolean multiplo;

    private TextView tituloBarra;
    private TextView botaoEnviar;
    private EditText procura;
    private ProgressBar carregando;
    private TextView vazio;

    private final List<Audio> todos = new ArrayList<>();
    private final List<Audio> visiveis = new ArrayList<>();
    /**
     * Selected MediaStore ids rather than list positions, so selections survive filtering even
     * though positions in visiveis change with each search; being a set makes toggling a plain
     * remove-or-add.
     */
    private final Set<Long> escolhidos = new LinkedHashSet<>();
    private AdaptadorAudios adaptador;

    // Pré-escuta: um só leitor; aTocar é o id a correr (ou -1), para o ícone.
    private MediaPlayer leitor;
    private long aTocar = -1;

    /**
     * Main-looper handler used by carregar to bring the background query's result back to the UI
     * thread, where the lists and views may be touched.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());

    /**
     * A granted permission loads the MediaStore list; a refused one falls back to the system
     * picker, which needs no storage permission, so the user can still pick a file.
     */
    private final ActivityResultLauncher<String> pedirPermissao =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    concedida -> {
                        if (concedida) carregar();
                        else abrirExplorador();
                    });

    private final ActivityResultLauncher<Intent> explorador =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), resultado -> {
                // A successful system pick is forwarded as is, so its data or ClipData and its
                // grants reach the caller without conversion. Otherwise the activity closes only
                // when there is no list to fall back to (permission missing and nothing loaded),
                // keeping RESULT_CANCELED; with a list on screen the user simply returns to it.
                if (resultado.getResultCode() == RESULT_OK && resultado.getData() != null) {
                    setResult(RESULT_OK, resultado.getData());
                    finish();
                } else if (todos.isEmpty() && !temPermissao()) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle estadoGuardado) {
        super.onCreate(estadoGuardado);

        multiplo = getIntent().getBooleanExtra(EXTRA_MULTIPLO, false);
        // Set before anything else so that any early finish, including the back arrow or a failed
        // picker launch, reports cancellation to the caller.
        setResult(RESULT_CANCELED);

        montarEcra();

        // The screen must exist before carregar runs, because carregar and filtrar touch
        // carregando, vazio and the adapter.
        if (temPermissao()) carregar();
        else pedirPermissao.launch(permissaoAudio());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the preview player whenever the activity leaves the screen, so a preview does
        // not keep playing in the background.
        pararLeitura();
    }

    private static String permissaoAudio() {
        // Android 13 (TIRAMISU) and later use the audio-specific media permission; older versions
        // need the general external storage read permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean temPermissao() {
        return ContextCompat.checkSelfPermission(this, permissaoAudio())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest; with a display
     * density of 2.0, dp(18) gives 36.
     */
    private int dp(float valor) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                valor, getResources().getDisplayMetrics()));
    }

    /**
     * Builds the whole view tree in code: a top bar with back, title, "Outros ficheiros" and a
     * hidden "Enviar", a search box, and a FrameLayout stacking the list, the spinner and the
     * empty message. The views kept in fields are read later by filtrar, escolher and the adapter.
     */
    private void montarEcra() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFFFFFFFF);

        // Barra superior.
        LinearLayout barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        barra.setBackgroundColor(NAVY);
        barra.setPadding(dp(4), dp(4), dp(8), dp(4));

        TextView botaoVoltar = new TextView(this);
        botaoVoltar.setText("←");
        botaoVoltar.setTextColor(0xFFFFFFFF);
        botaoVoltar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        botaoVoltar.setGravity(Gravity.CENTER);
        botaoVoltar.setContentDescription("Voltar");
        botaoVoltar.setOnClickListener(v -> finish());
        barra.addView(botaoVoltar, new LinearLayout.LayoutParams(dp(48), dp(48)));

        tituloBarra = new TextView(this);
        tituloBarra.setText("Áudios");
        tituloBarra.setTextColor(0xFFFFFFFF);
        tituloBarra.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tituloBarra.setTypeface(Typeface.DEFAULT_BOLD);
        barra.addView(tituloBarra, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView botaoOutros = new TextView(this);
        botaoOutros.setText("Outros ficheiros");
        botaoOutros.setTextColor(0xFFFFFFFF);
        botaoOutros.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        botaoOutros.setPadding(dp(10), dp(10), dp(10), dp(10));
        botaoOutros.setOnClickListener(v -> abrirExplorador());
        barra.addView(botaoOutros);

        botaoEnviar = new TextView(this);
        botaoEnviar.setText("Enviar");
        botaoEnviar.setTextColor(NAVY_ESC);
        botaoEnviar.setTypeface(Typeface.DEFAULT_BOLD);
        botaoEnviar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        botaoEnviar.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable fundoEnviar = new GradientDrawable();
        fundoEnviar.setColor(DOURADO);
        fundoEnviar.setCornerRadius(dp(18));
        botaoEnviar.setBackground(fundoEnviar);
        // Stays hidden until escolher has at least one selection in multiple mode; in single mode
        // it never appears because a tap returns at once.
        botaoEnviar.setVisibility(View.GONE);
        botaoEnviar.setOnClickListener(v -> devolver());
        LinearLayout.LayoutParams paramsEnviar =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsEnviar.leftMargin = dp(4);
        barra.addView(botaoEnviar, paramsEnviar);

        raiz.addView(barra, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Caixa de procura.
        procura = new EditText(this);
        procura.setHint("Procurar áudio");
        procura.setSingleLine(true);
        procura.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        procura.setTextColor(TEXTO);
        procura.setHintTextColor(TEXTO_SEC);
        GradientDrawable fundoProcura = new GradientDrawable();
        fundoProcura.setColor(0xFFF3F4F6);
        fundoProcura.setCornerRadius(dp(20));
        procura.setBackground(fundoProcura);
        procura.setPadding(dp(16), dp(10), dp(16), dp(10));
        procura.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int a, int d) { }
            @Override public void onTextChanged(CharSequence s, int i, int a, int d) { }
            // Refilters on every edit, including while loading; filtrar then skips the empty
            // message because the spinner is still visible.
            @Override public void afterTextChanged(Editable s) { filtrar(); }
        });
        LinearLayout.LayoutParams paramsProcura = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsProcura.setMargins(dp(12), dp(10), dp(12), dp(6));
        raiz.addView(procura, paramsProcura);

        // Corpo: lista + a carregar + vazio.
        FrameLayout corpo = new FrameLayout(this);

        ListView lista = new ListView(this);
        lista.setDivider(null);
        adaptador = new AdaptadorAudios();
        lista.setAdapter(adaptador);
        // The position is looked up in visiveis, the same list the adapter draws, so the tapped
        // row matches its audio even while a search is active.
        lista.setOnItemClickListener((p, vista, posicao, id) -> escolher(visiveis.get(posicao)));
        corpo.addView(lista);

        carregando = new ProgressBar(this);
        FrameLayout.LayoutParams paramsCarregando =
                new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER);
        corpo.addView(carregando, paramsCarregando);

        vazio = new TextView(this);
        vazio.setTextColor(TEXTO_SEC);
        vazio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        vazio.setGravity(Gravity.CENTER);
        vazio.setPadding(dp(32), dp(32), dp(32), dp(32));
        vazio.setVisibility(View.GONE);
        corpo.addView(vazio, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Height 0 with weight 1 gives the body all the space left under the bar and the search
        // box.
        raiz.addView(corpo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(raiz);
        // Margens para as barras do sistema (topo e fundo).
        MargensSistema.aplicar(this, ContextCompat.getColor(this, R.color.colorPrimaryDark), 0xFFFFFFFF);
    }

    private void carregar() {
        // Runs the query off the main thread and applies it in a posted task; the isFinishing
        // check drops the result if the activity is already closing, for example after a pick from
        // the system picker.
        carregando.setVisibility(View.VISIBLE);
        new Thread(() -> {
            List<Audio> lidos = lerAudios();
            principal.post(() -> {
                if (isFinishing()) return;
                todos.clear();
                todos.addAll(lidos);
                carregando.setVisibility(View.GONE);
                // Runs after the spinner is hidden, so it can now show the empty message when
                // nothing was found or nothing matches a term typed during loading.
                filtrar();
            });
        }, "audios-mediastore").start();
    }

    private List<Audio> lerAudios() {
        List<Audio> lista = new ArrayList<>();

        // From Android 10 (Q) the external volume URI is fetched by name; older versions use the
        // fixed external content URI. The same base builds each row's URI, so ids and URIs refer
        // to the same collection.
        Uri origem = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] colunas = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE
        };

        try (Cursor cursor = getContentResolver().query(
                origem, colunas, MediaStore.Audio.Media.SIZE + " > 0", null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
            // A null cursor yields an empty list, which filtrar turns into the "Nenhum áudio"
            // message.
            if (cursor == null) return lista;

            int cId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int cTitulo = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            int cNome = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            int cAutor = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            int cDuracao = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            int cTamanho = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);

            while (cursor.moveToNext()) {
                Audio a = new Audio();
                a.id = cursor.getLong(cId);
                a.uri = ContentUris.withAppendedId(origem, a.id);
                String nome = cursor.getString(cNome);
                String titulo = cursor.getString(cTitulo);
                // The title falls back to the display name when the title is null or empty, then
                // to a fixed "Áudio" when the name is also missing.
                a.titulo = !TextUtils.isEmpty(titulo) ? titulo
                        : (nome != null ? nome : "Áudio");

                // detalhe joins up to three parts with a middle dot: the duration when positive,
                // the short file size, then the artist, or the display name when there is no
                // usable artist and the name differs from the title. For example 185000 ms with
                // artist "X" gives "3:05 · <size> · X".
                List<String> partes = new ArrayList<>();
                long duracao = cursor.isNull(cDuracao) ? 0 : cursor.getLong(cDuracao);
                if (duracao > 0) partes.add(duracao(duracao));
                partes.add(Formatter.formatShortFileSize(this, cursor.getLong(cTamanho)));
                String autor = cursor.getString(cAutor);
                // The provider's "<unknown>" placeholder is treated the same as a missing artist.
                if (!TextUtils.isEmpty(autor) && !"<unknown>".equals(autor)) {
                    partes.add(autor);
                } else if (nome != null && !nome.equals(a.titulo)) {
                    partes.add(nome);
                }
                a.detalhe = TextUtils.join(" · ", partes);
                // The search key joins title, display name and artist, lowercased with Locale.ROOT
                // like the term in filtrar, so matching is a plain case-insensitive substring
                // test; null parts become empty strings.
                a.procura = (a.titulo + " " + (nome == null ? "" : nome) + " "
                        + (autor == null ? "" : autor)).toLowerCase(Locale.ROOT);
                lista.add(a);
            }
        } catch (Exception e) {
            // Any failure while querying or reading rows is logged, and the rows read so far are
            // still returned instead of ending the loader thread with an exception.
            Log.w(TAG, "Falha a ler os áudios do MediaStore", e);
        }
        return lista;
    }

    private static String duracao(long ms) {
        // Formats milliseconds as m:ss, or h:mm:ss from one hour up, dropping any sub-second
        // remainder. 185000 gives 185 s, so 3:05; 3725000 gives 3725 s, 1 hour with 125 s left, so
        // 1:02:05.
        long segundos = ms / 1000;
        long horas = segundos / 3600;
        long minutos = (segundos % 3600) / 60;
        long seg = segundos % 60;
        if (horas > 0)
            return String.format(Locale.ROOT, "%d:%02d:%02d", horas, minutos, seg);
        return String.format(Locale.ROOT, "%d:%02d", minutos, seg);
    }

    private void filtrar() {
        // An empty or whitespace-only term keeps every audio. The adapter is notified before the
        // empty message is decided.
        String termo = procura.getText().toString().trim().toLowerCase(Locale.ROOT);
        visiveis.clear();
        for (Audio a : todos)
            if (termo.isEmpty() || a.procura.contains(termo)) visiveis.add(a);
        adaptador.notifyDataSetChanged();

        if (carregando.getVisibility() == View.VISIBLE) return;
        if (visiveis.isEmpty()) {
            // The text tells an empty device list apart from a search with no matches.
            vazio.setText(todos.isEmpty()
                    ? "Nenhum áudio encontrado neste telemóvel.\n"
                    + "Toque em \"Outros ficheiros\" para procurar noutro sítio."
                    : "Nenhum áudio corresponde à procura.");
            vazio.setVisibility(View.VISIBLE);
        } else {
            vazio.setVisibility(View.GONE);
        }
    }

    private void escolher(Audio a) {
        // Single mode replaces any previous selection with this one and returns it at once.
        if (!multiplo) {
            escolhidos.clear();
            escolhidos.add(a.id);
            devolver();
            return;
        }
        // In multiple mode a tap toggles: remove returns false when the id was absent, so it is
        // then added. The title shows the count, e.g. 2 gives "2 escolhidos", and goes back to
        // "Áudios" at 0.
        if (!escolhidos.remove(a.id)) escolhidos.add(a.id);
        int n = escolhidos.size();
        tituloBarra.setText(n == 0 ? "Áudios" : n + (n == 1 ? " escolhido" : " escolhidos"));
        botaoEnviar.setVisibility(n == 0 ? View.GONE : View.VISIBLE);
        adaptador.notifyDataSetChanged();
    }

    private void devolver() {
        List<Uri> uris = new ArrayList<>();
        for (Audio audio : todos)
            if (escolhidos.contains(audio.id)) uris.add(audio.uri);
        // With nothing resolved the call does nothing and the picker stays open.
        if (uris.isEmpty()) return;

        pararLeitura();

        Intent resultado = new Intent();
        // One URI goes in the intent data; several go in a ClipData whose first item comes from
        // newRawUri, with the rest appended as further items.
        if (uris.size() == 1) {
            resultado.setData(uris.get(0));
        } else {
            ClipData clip = ClipData.newRawUri(null, uris.get(0));
            for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
            resultado.setClipData(clip);
        }
        // Asks for read access on the returned content URIs to be granted to the receiver of the
        // result.
        resultado.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, resultado);
        finish();
    }

    private void abrirExplorador() {
        // Preview stops first because the system picker covers this screen; its result arrives in
        // the explorador callback. If no activity can handle the request, the activity closes only
        // when there is no list to fall back to, keeping the RESULT_CANCELED set in onCreate.
        pararLeitura();
        Intent intencao = new Intent(Intent.ACTION_GET_CONTENT);
        intencao.addCategory(Intent.CATEGORY_OPENABLE);
        intencao.setType("audio/*");
        if (multiplo) intencao.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            explorador.launch(intencao);
        } catch (Exception e) {
            Log.w(TAG, "Sem explorador de ficheiros", e);
            if (todos.isEmpty()) finish();
        }
    }

    // Pré-escuta

    private void alternarLeitura(Audio a) {
        // Tapping the playing row stops it; any other row stops the current preview first, since
        // only one player exists. Playback starts once asynchronous preparation completes, and
        // completion or an error releases the player and resets the icon; returning true from the
        // error listener marks the error as handled.
        if (aTocar == a.id) {
            pararLeitura();
            return;
        }
        pararLeitura();
        try {
            leitor = new MediaPlayer();
            leitor.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            leitor.setDataSource(this, a.uri);
            leitor.setOnPreparedListener(MediaPlayer::start);
            leitor.setOnCompletionListener(m -> pararLeitura());
            leitor.setOnErrorListener((m, w, e) -> {
                pararLeitura();
                return true;
            });
            leitor.prepareAsync();
            // Set only after setup succeeds; if setDataSource or prepareAsync throws, aTocar stays
            // -1 and pararLeitura releases the partly built player.
            aTocar = a.id;
        } catch (Exception e) {
            Log.w(TAG, "Não foi possível tocar " + a.uri, e);
            pararLeitura();
        }
        // Redraws so the chosen row shows the stop square, or the play triangle again after a
        // failure.
        adaptador.notifyDataSetChanged();
    }

    private void pararLeitura() {
        // Can be called repeatedly: with no player and aTocar at -1 it does nothing. Release
        // errors are ignored because the player is dropped either way, and the adapter check
        // covers calls made before montarEcra has created it.
        if (leitor != null) {
            try { leitor.release(); } catch (Exception ignorado) { }
            leitor = null;
        }
        if (aTocar != -1) {
            aTocar = -1;
            if (adaptador != null) adaptador.notifyDataSetChanged();
        }
    }

    // Adaptador da lista

    private final class AdaptadorAudios extends BaseAdapter {
        /**
         * Draws visiveis, so counts and positions follow the current search; getItemId returns the
         * MediaStore id.
         */
        @Override public int getCount() { return visiveis.size(); }
        @Override public Object getItem(int i) { return visiveis.get(i); }
        @Override public long getItemId(int i) { return visiveis.get(i).id; }

        @Override
        public View getView(int i, View reutilizar, ViewGroup pai) {
            Linha linha;
            // Rows are built once and then recycled; the Linha holder kept in the tag gives access
            // to the child views without searching the tree.
            if (reutilizar == null) {
                LinearLayout l = new LinearLayout(AudioPickerActivity.this);
                l.setOrientation(LinearLayout.HORIZONTAL);
                l.setGravity(Gravity.CENTER_VERTICAL);
                l.setPadding(dp(12), dp(8), dp(16), dp(8));
                l.setMinimumHeight(dp(64));

                linha = new Linha();
                linha.tocar = new TextView(AudioPickerActivity.this);
                linha.tocar.setGravity(Gravity.CENTER);
                linha.tocar.setTextColor(0xFFFFFFFF);
                linha.tocar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                GradientDrawable fundoTocar = new GradientDrawable();
                fundoTocar.setShape(GradientDrawable.OVAL);
                fundoTocar.setColor(0xFFFA6533);
                linha.tocar.setBackground(fundoTocar);
                LinearLayout.LayoutParams pTocar =
                        new LinearLayout.LayoutParams(dp(44), dp(44));
                pTocar.rightMargin = dp(14);
                l.addView(linha.tocar, pTocar);

                LinearLayout textos = new LinearLayout(AudioPickerActivity.this);
                textos.setOrientation(LinearLayout.VERTICAL);
                linha.titulo = new TextView(AudioPickerActivity.this);
                linha.titulo.setTextColor(TEXTO);
                linha.titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                linha.titulo.setSingleLine(true);
                linha.titulo.setEllipsize(TextUtils.TruncateAt.END);
                linha.detalhe = new TextView(AudioPickerActivity.this);
                linha.detalhe.setTextColor(TEXTO_SEC);
                linha.detalhe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                linha.detalhe.setSingleLine(true);
                linha.detalhe.setEllipsize(TextUtils.TruncateAt.END);
                textos.addView(linha.titulo);
                textos.addView(linha.detalhe);
                l.addView(textos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                linha.visto = new TextView(AudioPickerActivity.this);
                linha.visto.setText("✓");
                linha.visto.setTextColor(0xFFFFFFFF);
                linha.visto.setGravity(Gravity.CENTER);
                linha.visto.setTypeface(Typeface.DEFAULT_BOLD);
                GradientDrawable fundoVisto = new GradientDrawable();
                fundoVisto.setShape(GradientDrawable.OVAL);
                fundoVisto.setColor(NAVY);
                linha.visto.setBackground(fundoVisto);
                LinearLayout.LayoutParams pVisto =
                        new LinearLayout.LayoutParams(dp(24), dp(24));
                pVisto.leftMargin = dp(10);
                l.addView(linha.visto, pVisto);

                l.setTag(linha);
                reutilizar = l;
            } else {
                linha = (Linha) reutilizar.getTag();
            }

            // Every bound field is set on each call, including the click listener and background,
            // because a recycled row still carries the values of the audio it showed before.
            Audio a = visiveis.get(i);
            boolean escolhido = escolhidos.contains(a.id);

            linha.titulo.setText(a.titulo);
            linha.detalhe.setText(a.detalhe);
            linha.tocar.setText(aTocar == a.id ? "■" : "▶");
            linha.tocar.setContentDescription(aTocar == a.id ? "Parar" : "Ouvir");
            // The play button has its own click listener, so a tap on it consumes the touch and
            // plays a preview without selecting the row.
            linha.tocar.setOnClickListener(v -> alternarLeitura(a));
            linha.visto.setVisibility(escolhido ? View.VISIBLE : View.GONE);
            reutilizar.setBackgroundColor(escolhido ? SELECCAO : 0xFFFFFFFF);
            return reutilizar;
        }
    }

    /**
     * View holder for one row: the play/stop button, the title and detail lines, and the tick
     * shown for selected audios.
     */
    private static final class Linha {
        TextView tocar, titulo, detalhe, visto;
    }

    /**
     * One MediaStore audio as built by lerAudios: id is the key used by escolhidos and aTocar, uri
     * is what gets previewed or returned, detalhe is the second text line and procura the
     * lowercase search key.
     */
    private static final class Audio {
        long id;
        Uri uri;
        String titulo;
        String detalhe;
        String procura;
    }
}
