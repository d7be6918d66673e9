package com.sytaren.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Faz as vezes da keystore do dispositivo ("AndroidKeyStore"), que o Robolectric não tem.
 * Não é uma keystore a sério: serve só o que CifraLocal.mestra usa (KeyStore.AndroidKeyStore
 * para ler uma chave secreta, KeyGenerator.AES com um KeyGenParameterSpec) e as chaves ficam
 * em memória, num mapa estático que dura enquanto a classe estiver carregada, como o
 * dispositivo as guarda de uma execução para a outra.
 */
public final class ChavesDispositivo extends Provider {

    public static final String NOME = "AndroidKeyStore";
    private static final long serialVersionUID = 1L;
    private static final Map<String, SecretKey> CHAVES = new ConcurrentHashMap<>();

    private ChavesDispositivo() {
        super(NOME, "1.0", "Keystore do dispositivo, em memória");
        putService(new Servico(this, "KeyStore", NOME, Armazem::new));
        putService(new Servico(this, "KeyGenerator", "AES", Gerador::new));
    }

    /**
     * Põe este fornecedor no lugar de qualquer outro com o mesmo nome. A lista é de toda a JVM,
     * mas cada sandbox do Robolectric carrega o seu KeyGenParameterSpec: chamar a cada arranque.
     */
    public static void instalar() {
        synchronized (Security.class) {
            Security.removeProvider(NOME);
            Security.addProvider(new ChavesDispositivo());
        }
    }

    private static final class Servico extends Provider.Service {
        private final Supplier<Object> fabrica;

        Servico(Provider p, String tipo, String algoritmo, Supplier<Object> fabrica) {
            super(p, tipo, algoritmo, ChavesDispositivo.class.getName(), null, null);
            this.fabrica = fabrica;
        }

        @Override
        public Object newInstance(Object parametro) {
            return fabrica.get();
        }
    }

    private static final class Armazem extends KeyStoreSpi {
        // Sem isto, getEntry(alias, null) pediria uma palavra-passe.
        @Override
        public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            SecretKey k = CHAVES.get(a);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Key engineGetKey(String a, char[] s) { return CHAVES.get(a); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] s, Certificate[] c) { throw nao(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw nao(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw nao(); }
        @Override public void engineDeleteEntry(String a) { CHAVES.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CHAVES.keySet()); }
        @Override public boolean engineContainsAlias(String a) { return CHAVES.containsKey(a); }
        @Override public int engineSize() { return CHAVES.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return CHAVES.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream o, char[] s) { throw nao(); }
        @Override public void engineLoad(InputStream i, char[] s) { }

        private static UnsupportedOperationException nao() {
            return new UnsupportedOperationException("não serve isto");
        }
    }

    private static final class Gerador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec p, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            if (!(p instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("só aceita KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) p;
        }
        @Override protected void engineInit(SecureRandom r) { throw new InvalidParameterException("falta o KeyGenParameterSpec"); }
        @Override protected void engineInit(int n, SecureRandom r) { engineInit(r); }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("gerador não iniciado");
            byte[] b = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            CHAVES.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }
}
