package com.sytaren.webview;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Ecrã principal: o site numa WebView, com a ponte {@code AndroidBridge}
 * ({@link WebAppInterface}). Recebe dos outros componentes a página a abrir,
 * as acções nativas para a página e as partilhas de outras apps.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "SytaRenMain";
    static final String EXTRA_URL = "sytaren_target_url";
    static final String EXTRA_ACAO_NATIVA = "sytaren_acao_nativa";
    private static final Uri SITE = Uri.parse(BuildConfig.SITE_URL);

    private WebView webView;
    private WebAppInterface wai;
    private CodigoSms codigoSms;
    private ValueCallback<Uri[]> escolhaPendente;
    private PermissionRequest pedidoPendente;

    // Registados como campos: os lançadores têm de existir antes de a activity arrancar.
    private final ActivityResultLauncher<Intent> escolherFicheiros =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    resultado -> devolverFicheiros(resultado.getResultCode(), resultado.getData()));

    // Um só lançador para as permissões: notificações no arranque, microfone e câmara
    // quando a página os pede. Sem pedido da página pendente, a resposta não faz nada.
    private final ActivityResultLauncher<String[]> pedirPermissoes =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    concedidas -> {
                        PermissionRequest pedido = pedidoPendente;
                        pedidoPendente = null;
                        if (pedido != null) conceder(pedido);
                    });

    @Override
    protected void onCreate(Bundle estadoGuardado) {
        super.onCreate(estadoGuardado);
        webView = new WebView(this);
        setContentView(webView);
        // MargensSistema procura android.R.id.content, por isso vem depois de setContentView.
        MargensSistema.aplicar(this, ContextCompat.getColor(this, R.color.colorPrimary));

        WebSettings definicoes = webView.getSettings();
        definicoes.setJavaScriptEnabled(true);
        definicoes.setDomStorageEnabled(true);
        // Os pedidos HTTP nativos reutilizam o cookie de sessão da WebView.
        CookieManager.getInstance().setAcceptCookie(true);

        wai = new WebAppInterface(this, webView);
        webView.addJavascriptInterface(wai, "AndroidBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest pedido) {
                // As páginas do site ficam na WebView; o resto vai para o sistema.
                if (doSite(pedido.getUrl())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, pedido.getUrl()));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Nenhuma app abre " + pedido.getUrl());
                }
                return true;
            }
        });
        webView.setWebChromeClient(new Cromo());

        // Criado aqui porque regista o seu lançador de resultados.
        codigoSms = new CodigoSms(this, webView);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Primeiro recua no histórico da WebView; sem histórico, o comportamento normal.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !temPermissao(Manifest.permission.POST_NOTIFICATIONS)) {
            pedirPermissoes.launch(new String[] {Manifest.permission.POST_NOTIFICATIONS});
        }

        // Sem página pedida (ou com uma fora do site), abre o endereço do site.
        String alvo = getIntent().getStringExtra(EXTRA_URL);
        if (alvo == null || !doSite(Uri.parse(alvo))) webView.loadUrl(BuildConfig.SITE_URL);
        tratarIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        tratarIntent(intent);
    }

    /** Página a abrir, acção nativa "alvo:acao" e partilha recebida. */
    private void tratarIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        // Só páginas do site: a activity é exportada e a página tem acesso à ponte.
        if (url != null && doSite(Uri.parse(url))) webView.loadUrl(url);

        // O botão "Atender" da notificação de chamada traz o id: o toque pára aqui.
        int chamada = intent.getIntExtra(NotifActionReceiver.EXTRA_NOTIF_TAG, -1);
        if (chamada != -1) ToqueChamadaService.pararECancelar(this, chamada);

        String acao = intent.getStringExtra(EXTRA_ACAO_NATIVA);
        int doisPontos = acao != null ? acao.indexOf(':') : -1;
        if (doisPontos > 0) {
            wai.executarAcaoNativa(acao.substring(0, doisPontos), acao.substring(doisPontos + 1), null);
        }

        if (PartilhaRecebida.ePartilha(intent)) {
            wai.definirPartilha(PartilhaRecebida.deIntent(this, intent));
        }
    }

    /** Chamado pela ponte quando a página espera um código por SMS. */
    void escutarCodigoSms() {
        codigoSms.escutar();
    }

    private static boolean doSite(Uri uri) {
        String esquema = uri.getScheme();
        return ("https".equals(esquema) || "http".equals(esquema))
                && SITE.getHost() != null && SITE.getHost().equalsIgnoreCase(uri.getHost());
    }

    private boolean temPermissao(String permissao) {
        return ContextCompat.checkSelfPermission(this, permissao) == PackageManager.PERMISSION_GRANTED;
    }

    /** Permissão Android que cada recurso de captura da página exige; null para os outros. */
    private static String permissaoDe(String recurso) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(recurso)) return Manifest.permission.RECORD_AUDIO;
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(recurso)) return Manifest.permission.CAMERA;
        return null;
    }

    /** Concede a captura cuja permissão a app já tem; sem nenhuma, recusa. */
    private void conceder(PermissionRequest pedido) {
        List<String> dar = new ArrayList<>();
        for (String recurso : pedido.getResources()) {
            String permissao = permissaoDe(recurso);
            if (permissao != null && temPermissao(permissao)) dar.add(recurso);
        }
        if (dar.isEmpty()) pedido.deny();
        else pedido.grant(dar.toArray(new String[0]));
    }

    /** Entrega à página os URIs escolhidos (data, ou ClipData para vários); null se cancelou. */
    private void devolverFicheiros(int codigo, Intent dados) {
        ValueCallback<Uri[]> callback = escolhaPendente;
        escolhaPendente = null;
        if (callback == null) return;
        Uri[] uris = null;
        if (codigo == RESULT_OK && dados != null) {
            ClipData clip = dados.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            } else if (dados.getData() != null) {
                uris = new Uri[] {dados.getData()};
            }
        }
        callback.onReceiveValue(uris);
    }

    private final class Cromo extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams parametros) {
            // Um selector ainda aberto é dado como cancelado.
            if (escolhaPendente != null) escolhaPendente.onReceiveValue(null);
            Intent intencao;
            if (soAudio(parametros.getAcceptTypes())) {
                intencao = new Intent(MainActivity.this, AudioPickerActivity.class)
                        .putExtra(AudioPickerActivity.EXTRA_MULTIPLO,
                                parametros.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            } else {
                intencao = parametros.createIntent();
            }
            try {
                escolherFicheiros.launch(intencao);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "Sem selector de ficheiros", e);
                escolhaPendente = null;
                return false;
            }
            escolhaPendente = callback;
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest pedido) {
            // Só as páginas do site podem usar o microfone e a câmara.
            if (!doSite(pedido.getOrigin())) {
                pedido.deny();
                return;
            }
            List<String> faltam = new ArrayList<>();
            for (String recurso : pedido.getResources()) {
                String permissao = permissaoDe(recurso);
                if (permissao != null && !temPermissao(permissao)) faltam.add(permissao);
            }
            if (faltam.isEmpty()) {
                conceder(pedido);
                return;
            }
            // Pergunta ao utilizador; a resposta concede o que ele autorizou.
            if (pedidoPendente != null) pedidoPendente.deny();
            pedidoPendente = pedido;
            pedirPermissoes.launch(faltam.toArray(new String[0]));
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest pedido) {
            if (pedidoPendente == pedido) pedidoPendente = null;
        }
    }

    /** {@code true} se todos os tipos aceites (pelo menos um) são áudio. */
    private static boolean soAudio(String[] tipos) {
        boolean algum = false;
        if (tipos != null) {
            for (String tipo : tipos) {
                if (tipo == null || tipo.trim().isEmpty()) continue;
                if (!tipo.trim().startsWith("audio/")) return false;
                algum = true;
            }
        }
        return algum;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent evento) {
        // As teclas de volume calam o toque de uma chamada recebida.
        if (ToqueChamada.silenciarComTecla(evento)) return true;
        return super.dispatchKeyEvent(evento);
    }

    @Override
    protected void onDestroy() {
        wai.limparSessoes();
        WebAppInterface.limparInstanciaActiva(wai);
        codigoSms.parar();
        webView.destroy();
        super.onDestroy();
    }
}
