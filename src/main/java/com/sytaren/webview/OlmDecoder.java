/*
 * Loads the vodozemac_jni native library once, when the class is initialised, and records whether
 * that worked. Both static wrappers return null without calling native code when the load failed.
 * They also return null if the native call throws anything, so callers see only a string or null.
 */
package com.sytaren.webview;

final class OlmDecoder {

    private OlmDecoder() { }

    /**
     * Set once by the static initialiser. When false, every call to abrir or sessaoDeEntrada
     * returns null.
     */
    private static volatile boolean bibliotecaDisponivel;

    static {
        boolean sucesso = false;
        try {
            System.loadLibrary("vodozemac_jni");
            sucesso = true;
        } catch (UnsatisfiedLinkError ignorado) {
            sucesso = false;
        }
        bibliotecaDisponivel = sucesso;
    }

    static String abrir(String sessoesJson, String contaPickle,
                        String remetenteIdentityKey, int tipoMensagem, String cifra) {
        if (!bibliotecaDisponivel) {
            return null;
        }
        // Catching Throwable also covers errors raised at the native boundary, such as
        // UnsatisfiedLinkError for a missing symbol, which a plain Exception catch would miss.
        try {
            return nativeAbrir(sessoesJson, contaPickle,
                    remetenteIdentityKey, tipoMensagem, cifra);
        } catch (Throwable ignorado) {
            return null;
        }
    }

    static String sessaoDeEntrada(String chaveSessao, boolean exportada) {
        if (!bibliotecaDisponivel) {
            return null;
        }
        try {
            return nativeSessaoDeEntrada(chaveSessao, exportada);
        } catch (Throwable ignorado) {
            return null;
        }
    }

    private static native String nativeAbrir(String sessoesJson, String contaPickle,
                                             String remetenteIdentityKey, int tipoMensagem, String cifra);

    private static native String nativeSessaoDeEntrada(String chaveSessao,
                                                       boolean exportada);
}
