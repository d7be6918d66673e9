package com.sytaren.webview;

/**
 * Every entry point returns null instead of throwing, both when the native library failed to load
 * and when the native call fails.
 */
final class OlmDecoder {

    private OlmDecoder() { }

    private static volatile boolean bibliotecaDisponivel;

    static {
        boolean sucesso = false;
        try {
            System.loadLibrary("vodozemac_jni");
            sucesso = true;
        } catch (UnsatisfiedLinkError ignorado) {
            sucesso = false;
        }
        // Written once when the class loads. When false, abrir and sessaoDeEntrada return null
        // without touching native code.
        bibliotecaDisponivel = sucesso;
    }

    static String abrir(String payloadBase64, String chaveCurveBase64,
                        String chaveEd25519Base64, int kindOlm, String contaPickleJson) {
        if (!bibliotecaDisponivel) {
            return null;
        }
        try {
            return nativeAbrir(payloadBase64, chaveCurveBase64,
                    chaveEd25519Base64, kindOlm, contaPickleJson);
        } catch (Throwable ignorado) {
            return null;
        }
    }

    static String sessaoDeEntrada(String contaPickleJson, boolean opcao) {
        if (!bibliotecaDisponivel) {
            return null;
        }
        try {
            return nativeSessaoDeEntrada(contaPickleJson, opcao);
        } catch (Throwable ignorado) {
            return null;
        }
    }

    private static native String nativeAbrir(String payloadBase64, String chaveCurveBase64,
                                             String chaveEd25519Base64, int kindOlm, String contaPickleJson);

    private static native String nativeSessaoDeEntrada(String contaPickleJson,
                                                       boolean opcao);
}
