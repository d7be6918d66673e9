package com.sytaren.webview;

/**
 * Ponte JNI até ao vodozemac para desencriptar mensagens megolm.
 */
final class MegolmDecoder {

    /**
     * Written only by the static initialiser. volatile makes the value visible to every thread.
     */
    private static volatile boolean bibliotecaDisponivel;

    static {
        try {
            System.loadLibrary("vodozemac_jni");
            bibliotecaDisponivel = true;
        } catch (UnsatisfiedLinkError e) {
            bibliotecaDisponivel = false;
        }
    }

    private MegolmDecoder() {
    }

    /** {@code false} se a biblioteca nativa não carregou — decrypt devolve então null. */
    static boolean disponivel() {
        return bibliotecaDisponivel;
    }

    /**
     * Desencripta uma mensagem megolm.
     *
     * @param sessionPickle pickle da sessão megolm
     * @param megolmJson    o conteúdo cifrado
     * @return o plaintext, ou {@code null} em qualquer falha
     */
    static String decrypt(String sessionPickle, String megolmJson) {
        if (!bibliotecaDisponivel) return null;
        try {
            return nativeDecrypt(sessionPickle, megolmJson);
        } catch (Throwable t) {  // erro na ponte é a mesma coisa que falha de decrypt
            return null;
        }
    }

    private static native String nativeDecrypt(String sessionPickle, String megolmJson);
}
