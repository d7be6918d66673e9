package com.sytaren.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra local das cópias que a app guarda no telemóvel.
 *
 * <p>Os dados são cifrados com AES-GCM por uma chave de dados, que por sua vez fica
 * guardada cifrada pela chave mestra da {@code Keystore} do Android.
 */
final class CifraLocal {

  private static final String TAG = "SytaRenCifra";
  private static final String ALIAS = "sytaren_chave_mestra_v1";
  private static final String PREFS = "sytaren_cifra_local";
  private static final String PREF_CHAVE = "chave_dados";

  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;

  /** Prefixo de versão ("c1:") das cópias cifradas. */
  private static final String PREFIXO = "c1:";

  private static final SecureRandom aleatorio = new SecureRandom();
  /**
   * Volatile so the unlocked read in chave never sees a half-built key.
   */
  private static volatile SecretKey chaveDados;

  private CifraLocal() {}

  /** Cifra texto para o disco. Devolve sempre uma cópia identificada pelo prefixo "c1:". */
  static String cifrar(Context contexto, String texto) {
    try {
      byte[] iv = new byte[IV_BYTES];
      // A fresh random IV on every call; GCM must never reuse an IV with the same key.
      aleatorio.nextBytes(iv);
      Cipher cifra = Cipher.getInstance("AES/GCM/NoPadding");
      cifra.init(Cipher.ENCRYPT_MODE, chave(contexto), new GCMParameterSpec(TAG_BITS, iv));
      byte[] selado = cifra.doFinal(texto.getBytes(StandardCharsets.UTF_8));
      byte[] tudo = new byte[IV_BYTES + selado.length];
      System.arraycopy(iv, 0, tudo, 0, IV_BYTES);
      System.arraycopy(selado, 0, tudo, IV_BYTES, selado.length);
      // Layout is "c1:" + Base64(IV || ciphertext || 16-byte tag). Example: 5 UTF-8 bytes give
      // 12+5+16 = 33 bytes, 44 Base64 characters.
      return PREFIXO + Base64.encodeToString(tudo, Base64.NO_WRAP);
    } catch (Exception e) {
      throw new IllegalStateException("Falha a cifrar a cópia local", e);
    }
  }

  /**
   * Decifra uma cópia local. Textos sem o prefixo "c1:" são devolvidos tal e qual.
   *
   * @return o texto em claro, ou {@code null} se a cópia já não abre.
   */
  static String decifrar(Context contexto, String guardado) {
    if (guardado == null) return null;
    // Values without the prefix are taken as older plain copies and returned unchanged. A plain
    // text that starts with "c1:" would be read as ciphertext.
    if (!guardado.startsWith(PREFIXO)) return guardado;
    try {
      byte[] tudo = Base64.decode(guardado.substring(PREFIXO.length()), Base64.NO_WRAP);
      // Anything no longer than the IV cannot hold a body; GCM itself rejects input shorter than
      // the tag.
      if (tudo.length <= IV_BYTES) return null;
      Cipher cifra = Cipher.getInstance("AES/GCM/NoPadding");
      cifra.init(
          Cipher.DECRYPT_MODE,
          chave(contexto),
          new GCMParameterSpec(TAG_BITS, tudo, 0, IV_BYTES));
      byte[] claro = cifra.doFinal(tudo, IV_BYTES, tudo.length - IV_BYTES);
      return new String(claro, StandardCharsets.UTF_8);
    } catch (Exception e) {
      Log.w(TAG, "Cópia local que já não abre (chave mudou?)");
      return null;
    }
  }

  /** Está cifrado (e portanto marcado com o prefixo)? */
  static boolean cifrado(String guardado) {
    return guardado != null && guardado.startsWith(PREFIXO);
  }

  private static SecretKey chave(Context contexto) throws Exception {
    // Double-checked locking: the fast path skips the lock once the key is loaded.
    SecretKey existente = chaveDados;
    if (existente != null) return existente;
    synchronized (CifraLocal.class) {
      if (chaveDados == null) {
        // The application context is used, so no Activity is held by the static key.
        chaveDados = carregarOuCriar(contexto.getApplicationContext());
      }
      return chaveDados;
    }
  }

  /**
   * A chave de dados é gerada uma vez, cifrada pela chave mestra da Keystore e
   * guardada nas SharedPreferences já cifrada. Se deixar de abrir com a mestra,
   * gera-se outra, e as cópias locais antigas deixam de abrir.
   */
  private static SecretKey carregarOuCriar(Context contexto) throws Exception {
    SharedPreferences prefs = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String cifrada = prefs.getString(PREF_CHAVE, null);
    SecretKey mestra = mestra();

    if (cifrada != null) {
      try {
        byte[] tudo = Base64.decode(cifrada, Base64.NO_WRAP);
        Cipher cifra = Cipher.getInstance("AES/GCM/NoPadding");
        cifra.init(
            Cipher.DECRYPT_MODE,
            mestra,
            new GCMParameterSpec(TAG_BITS, tudo, 0, IV_BYTES));
        // The split assumes the Keystore IV written below is IV_BYTES long.
        byte[] raw = cifra.doFinal(tudo, IV_BYTES, tudo.length - IV_BYTES);
        SecretKey k = new SecretKeySpec(raw, "AES");
        // SecretKeySpec keeps its own copy, so the local array can be wiped.
        Arrays.fill(raw, (byte) 0);
        return k;
      } catch (Exception e) {
        // Falls through to create a new key. Copies sealed with the old one then make decifrar
        // return null.
        Log.w(TAG, "Chave de dados já não abre com a chave mestra: a gerar outra", e);
      }
    }

    byte[] raw = new byte[32];
    aleatorio.nextBytes(raw);
    Cipher cifra = Cipher.getInstance("AES/GCM/NoPadding");
    // The Keystore key requires randomized encryption, so it picks the IV and it is read back
    // rather than supplied.
    cifra.init(Cipher.ENCRYPT_MODE, mestra); // IV gerado pela Keystore
    byte[] iv = cifra.getIV();
    byte[] selada = cifra.doFinal(raw);
    byte[] tudo = new byte[iv.length + selada.length];
    System.arraycopy(iv, 0, tudo, 0, iv.length);
    System.arraycopy(selada, 0, tudo, iv.length, selada.length);
    // commit writes synchronously, so the key is on disk before any data is sealed with it.
    prefs.edit().putString(PREF_CHAVE, Base64.encodeToString(tudo, Base64.NO_WRAP)).commit();
    SecretKey k = new SecretKeySpec(raw, "AES");
    Arrays.fill(raw, (byte) 0);
    return k;
  }

  private static SecretKey mestra() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    KeyStore.Entry entrada = ks.getEntry(ALIAS, null);
    if (entrada instanceof KeyStore.SecretKeyEntry) {
      return ((KeyStore.SecretKeyEntry) entrada).getSecretKey();
    }
    KeyGenerator gerador =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    gerador.init(
        new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
    return gerador.generateKey();
  }
}
