/*
 * Substituto da ponte nativa vodozemac_jni (libvodozemac_jni.so), escrito para
 * este projecto porque a biblioteca verdadeira não está disponível aqui.
 *
 * Implementa só os três métodos nativos que a app chama (MegolmDecoder e
 * OlmDecoder) e entrega todo o trabalho criptográfico à libolm (olm/olm.h).
 * Os pickles são os da libolm, cifrados com a chave própria deste substituto
 * (CHAVE_PICKLE, abaixo) — não são compatíveis com os da biblioteca verdadeira.
 * Só se decifra: nunca são precisos bytes aleatórios.
 *
 * Em qualquer falha as funções devolvem NULL (sem excepção pendente).
 * Texto de e para Java passa em UTF-8 verdadeiro (String.getBytes e
 * new String(byte[], "UTF-8")), não em "modified UTF-8", por causa dos emoji.
 *
 * gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *     stubs/vodozemac_jni.c -lolm -o target/native/libvodozemac_jni.so
 */
#include <jni.h>
#include <olm/olm.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Chave fixa com que se cifram todos os pickles (conta, sessões Olm e Megolm). */
static const char CHAVE_PICKLE[] = "sytaren-substituto-vodozemac_jni";
#define CHAVE CHAVE_PICKLE, (sizeof CHAVE_PICKLE - 1)

/* Cópia com um zero no fim: a libolm estraga os buffers de entrada. */
static uint8_t *copia(const void *p, size_t n)
{
    uint8_t *c = malloc(n + 1);
    if (c) { memcpy(c, p, n); c[n] = 0; }
    return c;
}

/* Objectos da libolm em memória própria (NULL se não houver memória). */
#define NOVO(tipo, tamanho) ({ void *m_ = malloc(tamanho()); m_ ? tipo(m_) : NULL; })

/* Bytes UTF-8 de uma String Java (malloc, terminados em zero), ou NULL. */
static char *ler(JNIEnv *env, jstring s, size_t *n)
{
    if (!s) return NULL;
    char *r = NULL;
    jclass cs = (*env)->GetObjectClass(env, s);
    jmethodID gb = (*env)->GetMethodID(env, cs, "getBytes", "(Ljava/lang/String;)[B");
    jstring utf8 = gb ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
    jbyteArray b = utf8 ? (*env)->CallObjectMethod(env, s, gb, utf8) : NULL;
    if (!(*env)->ExceptionCheck(env) && b) {
        *n = (size_t) (*env)->GetArrayLength(env, b);
        if ((r = malloc(*n + 1))) {
            (*env)->GetByteArrayRegion(env, b, 0, (jsize) *n, (jbyte *) r);
            r[*n] = 0;
        }
    }
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cs); (*env)->DeleteLocalRef(env, utf8); (*env)->DeleteLocalRef(env, b);
    return r;
}

/* String Java feita de bytes UTF-8, ou NULL. */
static jstring para_java(JNIEnv *env, const char *p, size_t n)
{
    jstring r = NULL;
    jclass cs = (*env)->FindClass(env, "java/lang/String");
    jmethodID novo = cs ? (*env)->GetMethodID(env, cs, "<init>", "([BLjava/lang/String;)V") : NULL;
    jbyteArray b = novo ? (*env)->NewByteArray(env, (jsize) n) : NULL;
    jstring utf8 = b ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
    if (utf8) {
        (*env)->SetByteArrayRegion(env, b, 0, (jsize) n, (const jbyte *) p);
        r = (*env)->NewObject(env, cs, novo, b, utf8);
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r = NULL; }
    (*env)->DeleteLocalRef(env, cs); (*env)->DeleteLocalRef(env, b); (*env)->DeleteLocalRef(env, utf8);
    return r;
}

/* Escreve s como conteúdo de uma string JSON (aspas, barra e controlo escapados). */
static size_t escapar(char *o, const char *s, size_t n)
{
    static const char hex[] = "0123456789abcdef";
    size_t k = 0;
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char) s[i];
        if (c == '"' || c == '\\') { o[k++] = '\\'; o[k++] = (char) c; }
        else if (c < 0x20) {
            memcpy(o + k, "\\u00", 4);
            o[k + 4] = hex[c >> 4]; o[k + 5] = hex[c & 15]; k += 6;
        } else o[k++] = (char) c;
    }
    return k;
}

/* {"k1": v1, "k2": v2} como String Java. */
static jstring json2(JNIEnv *env, const char *k1, const char *v1, size_t n1,
                     const char *k2, const char *v2, size_t n2)
{
    char *o = malloc(6 * (n1 + n2) + strlen(k1) + strlen(k2) + 16);
    if (!o) return NULL;
    size_t k = 0;
    o[k++] = '{';
    o[k++] = '"'; memcpy(o + k, k1, strlen(k1)); k += strlen(k1);
    memcpy(o + k, "\":\"", 3); k += 3; k += escapar(o + k, v1, n1);
    memcpy(o + k, "\",\"", 3); k += 3;
    memcpy(o + k, k2, strlen(k2)); k += strlen(k2);
    memcpy(o + k, "\":\"", 3); k += 3; k += escapar(o + k, v2, n2);
    memcpy(o + k, "\"}", 2); k += 2;
    jstring r = para_java(env, o, k);
    free(o);
    return r;
}

/*
 * Desfaz no próprio buffer um array JSON de strings (["a","b"]); o texto sem
 * escapes nunca é maior do que o original. Devolve o número de elementos ou -1.
 */
static int lista(char *r, char **el, size_t *tam, int max)
{
#define ESPACOS while (*r == ' ' || *r == '\n' || *r == '\r' || *r == '\t') r++
    int k = 0;
    ESPACOS;
    if (*r++ != '[') return -1;
    ESPACOS;
    if (*r != ']') for (;;) {
        if (*r++ != '"' || k == max) return -1;
        char *w = el[k] = r;
        while (*r != '"') {
            char c = *r++;
            if (!c) return -1;
            if (c == '\\') {
                c = *r++;
                if (c == 'n') c = '\n'; else if (c == 't') c = '\t'; else if (c == 'r') c = '\r';
                else if (c != '"' && c != '\\' && c != '/') return -1;
            }
            *w++ = c;
        }
        r++;
        tam[k] = (size_t) (w - el[k]);
        k++;
        ESPACOS;
        if (*r == ']') break;
        if (*r++ != ',') return -1;
        ESPACOS;
    }
    r++;
    ESPACOS;
    return *r ? -1 : k;
#undef ESPACOS
}

/* Decifra uma mensagem Olm com a sessão; texto em malloc e tamanho em *n, ou NULL. */
static char *decifrar_olm(OlmSession *s, size_t tipo, const char *m, size_t nm, size_t *n)
{
    uint8_t *c = copia(m, nm);
    size_t max = c ? olm_decrypt_max_plaintext_length(s, tipo, c, nm) : olm_error();
    free(c);
    if (max == olm_error()) return NULL;
    char *t = malloc(max + 1);
    c = copia(m, nm);
    *n = (t && c) ? olm_decrypt(s, tipo, c, nm, t, max) : olm_error();
    free(c);
    if (*n == olm_error()) { free(t); return NULL; }
    return t;
}

JNIEXPORT jstring JNICALL
Java_com_sytaren_webview_MegolmDecoder_nativeDecrypt(JNIEnv *env, jclass cls,
                                                     jstring jpickle, jstring jcifra)
{
    jstring r = NULL;
    size_t np = 0, nm = 0, n;
    char *pickle = ler(env, jpickle, &np), *cifra = ler(env, jcifra, &nm), *t = NULL;
    uint8_t *c = NULL;
    OlmInboundGroupSession *g = NOVO(olm_inbound_group_session, olm_inbound_group_session_size);
    uint32_t indice;
    if (!pickle || !cifra || !g) goto fim;
    if (olm_unpickle_inbound_group_session(g, CHAVE, pickle, np) == olm_error()) goto fim;
    if (!(c = copia(cifra, nm))) goto fim;
    size_t max = olm_group_decrypt_max_plaintext_length(g, c, nm);
    if (max == olm_error() || !(t = malloc(max + 1))) goto fim;
    free(c);
    if (!(c = copia(cifra, nm))) goto fim;
    n = olm_group_decrypt(g, c, nm, (uint8_t *) t, max, &indice);
    if (n != olm_error()) r = para_java(env, t, n);
fim:
    if (g) { olm_clear_inbound_group_session(g); free(g); }
    free(pickle); free(cifra); free(c); free(t);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_sytaren_webview_OlmDecoder_nativeSessaoDeEntrada(JNIEnv *env, jclass cls,
                                                          jstring jchave, jboolean exportada)
{
    jstring r = NULL;
    size_t nk = 0;
    char *chave = ler(env, jchave, &nk), *id = NULL, *pickle = NULL;
    OlmInboundGroupSession *g = NOVO(olm_inbound_group_session, olm_inbound_group_session_size);
    if (!chave || !g) goto fim;
    if ((exportada ? olm_import_inbound_group_session(g, (uint8_t *) chave, nk)
                   : olm_init_inbound_group_session(g, (uint8_t *) chave, nk)) == olm_error()) goto fim;
    size_t ni = olm_inbound_group_session_id_length(g);
    size_t np = olm_pickle_inbound_group_session_length(g);
    if (!(id = malloc(ni + 1)) || !(pickle = malloc(np + 1))) goto fim;
    ni = olm_inbound_group_session_id(g, (uint8_t *) id, ni);
    np = olm_pickle_inbound_group_session(g, CHAVE, pickle, np);
    if (ni != olm_error() && np != olm_error())
        r = json2(env, "session_id", id, ni, "pickle", pickle, np);
fim:
    if (g) { olm_clear_inbound_group_session(g); free(g); }
    free(chave); free(id); free(pickle);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_sytaren_webview_OlmDecoder_nativeAbrir(JNIEnv *env, jclass cls, jstring jsessoes,
                                                jstring jconta, jstring jchave, jint tipo,
                                                jstring jcifra)
{
    jstring r = NULL;
    size_t ns = 0, nc = 0, nk = 0, nm = 0, nt = 0, np;
    char *sessoes = ler(env, jsessoes, &ns), *conta = ler(env, jconta, &nc);
    char *chave = ler(env, jchave, &nk), *cifra = ler(env, jcifra, &nm);
    char **el = NULL, *texto = NULL, *pickle = NULL;
    size_t *tam = NULL;
    uint8_t *c;
    int n = 0, max = 1;
    OlmSession *s = NOVO(olm_session, olm_session_size);
    OlmAccount *a = NULL;

    /* uma String dada que não se consegue ler é falha (não se salta a verificação) */
    if (!cifra || !s || (tipo != 0 && tipo != 1) || (jsessoes && !sessoes)
        || (jconta && !conta) || (jchave && !chave)) goto fim;
    if (sessoes) {
        for (size_t i = 0; i < ns; i++) max += sessoes[i] == '"';
        el = malloc(max * sizeof *el);
        tam = malloc(max * sizeof *tam);
        if (!el || !tam || (n = lista(sessoes, el, tam, max)) < 0) goto fim;
    }

    /* 1) as sessões que já existem, da mais recente para a mais antiga */
    for (int i = 0; i < n && !texto; i++) {
        olm_clear_session(s);
        if (olm_unpickle_session(s, CHAVE, el[i], tam[i]) == olm_error()) continue;
        if (tipo == 0) {  /* pre-key: só a sessão a que a mensagem pertence */
            if (!(c = copia(cifra, nm))) goto fim;
            size_t bate = chave ? olm_matches_inbound_session_from(s, chave, nk, c, nm)
                                : olm_matches_inbound_session(s, c, nm);
            free(c);
            if (bate != 1) continue;
            if (!(texto = decifrar_olm(s, 0, cifra, nm, &nt))) goto fim;
        } else {
            texto = decifrar_olm(s, 1, cifra, nm, &nt);
        }
    }

    /* 2) pre-key sem sessão: sessão de entrada nova a partir da conta */
    if (!texto && tipo == 0 && conta) {
        if (!(a = NOVO(olm_account, olm_account_size))) goto fim;
        if (olm_unpickle_account(a, CHAVE, conta, nc) == olm_error()) goto fim;
        olm_clear_session(s);
        if (!(c = copia(cifra, nm))) goto fim;
        size_t ok = chave ? olm_create_inbound_session_from(s, a, chave, nk, c, nm)
                          : olm_create_inbound_session(s, a, c, nm);
        free(c);
        if (ok == olm_error()) goto fim;
        texto = decifrar_olm(s, 0, cifra, nm, &nt);
    }
    if (!texto) goto fim;

    np = olm_pickle_session_length(s);
    if (!(pickle = malloc(np + 1))) goto fim;
    np = olm_pickle_session(s, CHAVE, pickle, np);
    if (np != olm_error()) r = json2(env, "sessao", pickle, np, "texto", texto, nt);
fim:
    if (s) { olm_clear_session(s); free(s); }
    if (a) { olm_clear_account(a); free(a); }
    free(sessoes); free(conta); free(chave); free(cifra);
    free(el); free(tam); free(texto); free(pickle);
    return r;
}
