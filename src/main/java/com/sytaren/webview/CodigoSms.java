package com.sytaren.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Preenche sozinho o código da verificação por telemóvel, com o consentimento do
 * utilizador.
 *
 * <p>Usa a {@code SMS User Consent API} do Google Play Services: quando o SMS chega,
 * o sistema pergunta ao utilizador se a aplicação o pode ler.
 *
 * <p>Os passos sensíveis estão em {@code try/catch}: esta funcionalidade é um extra,
 * e um erro aqui não pode estragar o iniciar de sessão.
 */
final class CodigoSms {

  private static final String TAG = "SytaRenCodigoSms";

  // Seis dígitos seguidos que não fazem parte de um número maior.
  private static final Pattern SEIS_DIGITOS = Pattern.compile("(?<!\\d)(\\d{6})(?!\\d)");

  // Linha no formato WebOTP: "...\n#123456". A exigência do "#" antes do código
  // impede de o trocar por um número de referência que esteja no meio do corpo.
  private static final Pattern LINHA_WEBOTP = Pattern.compile("#(\\d{6})\\s*$");

  private final Activity activity;
  private final WebView webView;
  private final ActivityResultLauncher<Intent> consentimento;
  private BroadcastReceiver receptor;

  CodigoSms(AppCompatActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    // Activity result launchers must be registered before the activity is started, so this object
    // has to be built during its creation.
    this.consentimento =
        activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::aoResultado);
  }

  /** Passa a ouvir SMS até o código chegar ou até {@link #parar()}. */
  void escutar() {
    registarReceptor();
    // A null sender means a message from any number may trigger the consent prompt.
    SmsRetriever.getClient(activity)
        .startSmsUserConsent(null)
        .addOnFailureListener(e -> Log.w(TAG, "SMS User Consent indisponível", e));
  }

  /** Para de ouvir; deve chamar-se assim que a etapa acaba (certo ou errado). */
  void parar() {
    BroadcastReceiver aLargar = receptor;
    // The field is cleared first, so a second parar does nothing and registarReceptor can register
    // again.
    receptor = null;
    if (aLargar != null) {
      try {
        activity.unregisterReceiver(aLargar);
      } catch (Exception ignorado) {
        // já desligado — nada a fazer
      }
    }
  }

  private void registarReceptor() {
    // Prevents registering a second receiver while one is active.
    if (receptor != null) return;
    receptor =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context contexto, Intent intent) {
            if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            Object estado = extras.get(SmsRetriever.EXTRA_STATUS);
            if (!(estado instanceof Status)) return;
            if (((Status) estado).getStatusCode() != CommonStatusCodes.SUCCESS) return;

            // O Intent recebido só é lançado depois de validados destino e flags.
            Object parceiro = extras.get(SmsRetriever.EXTRA_CONSENT_INTENT);
            if (!(parceiro instanceof Intent)) return;
            Intent ir = (Intent) parceiro;
            // Only an Intent that passes intentSegura is ever launched.
            if (!intentSegura(ir)) return;

            try {
              consentimento.launch(ir);
            } catch (Exception e) {
              Log.w(TAG, "Não foi possível pedir o consentimento", e);
            }
          }
        };

    // RECEIVER_EXPORTED de propósito: o emissor é outro processo (serviços do Google).
    // O que protege o receptor é a permissão SEND e o filtro estreito.
    ContextCompat.registerReceiver(
        activity,
        receptor,
        new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
        SmsRetriever.SEND_PERMISSION,
        null,
        ContextCompat.RECEIVER_EXPORTED);
  }

  /**
   * O Intent do consentimento tem de resolver para o Google Play Services e não pode
   * conceder acesso a URIs.
   */
  private boolean intentSegura(Intent ir) {
    ComponentName destino = ir.resolveActivity(activity.getPackageManager());
    if (destino == null) return false;
    // The check is on the activity the Intent actually resolves to, not on what it claims.
    if (!"com.google.android.gms".equals(destino.getPackageName())) return false;
    int flags = ir.getFlags();
    return (flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0
        && (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0
        && (flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0
        && (flags & Intent.FLAG_GRANT_PREFIX_URI_PERMISSION) == 0;
  }

  private void aoResultado(ActivityResult resultado) {
    // Covers the user refusing consent or backing out: nothing is filled in.
    if (resultado.getResultCode() != Activity.RESULT_OK || resultado.getData() == null) {
      return;
    }
    String mensagem =
        resultado.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
    String codigo = extrair(mensagem);
    if (codigo == null) return;
    // codigo é só dígitos: cabe num literal de JS sem escapes.
    webView.evaluateJavascript(
        "window.__sytarenCodigoSms&&window.__sytarenCodigoSms('" + codigo + "')", null);
  }

  /** Extrai o código de seis dígitos de um SMS, ou {@code null} se não houver. */
  static String extrair(String sms) {
    if (sms == null) return null;
    // The last-line form wins over any six digits found earlier in the body.
    Matcher pelaLinha = LINHA_WEBOTP.matcher(sms.trim());
    if (pelaLinha.find()) return pelaLinha.group(1);
    Matcher qualquer = SEIS_DIGITOS.matcher(sms);
    return qualquer.find() ? qualquer.group(1) : null;
  }
}
