package com.sytaren.webview;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatação no balão das mensagens.
 *
 * <p>Marcas aceites, todas inline e encerradas na mesma linha: *negrito*, _itálico_,
 * ~rasurado~ e `código`. Os links {@code [texto](url)} ficam reduzidos ao texto.
 */
final class FormatacaoTexto {

  // As expressões só casam quando a marca abre e fecha a palavra: não_é_itálico.
  private static final Pattern[] PADROES = {
    Pattern.compile("(?<!\\w)\\*(\\S(?:[^*\\n]*\\S)?)\\*(?!\\w)"),
    Pattern.compile("(?<!\\w)_(\\S(?:[^_\\n]*\\S)?)_(?!\\w)"),
    Pattern.compile("(?<!\\w)~(\\S(?:[^~\\n]*\\S)?)~(?!\\w)"),
    Pattern.compile("`([^`\\n]+)`"),
  };

  // Links [texto](url), com url http(s), caminho relativo ou #contacto.
  private static final Pattern LINK =
      Pattern.compile("\\[([^\\]]+)\\]\\((https?://[^)]+|/[^)]*|#contacto)\\)");

  private FormatacaoTexto() {}

  /** Transforma o texto guardado (como vem no servidor) no texto do balão. */
  static CharSequence formatar(String bruto) {
    // null becomes "", and an empty string is returned as is.
    if (bruto == null || bruto.isEmpty()) return bruto != null ? bruto : "";
    // Os links ficam reduzidos ao texto da etiqueta.
    SpannableStringBuilder ssb = new SpannableStringBuilder(LINK.matcher(bruto).replaceAll("$1"));
    // The array index also picks the span: 0 bold, 1 italic, 2 strikethrough, 3 monospace.
    for (int indice = 0; indice < PADROES.length; indice++) {
      // Recolhe primeiro as marcas todas e só depois as substitui, do fim para o
      // início, para que os desvios das marcas anteriores continuem válidos.
      List<int[]> marcasEncontradas = new ArrayList<>();
      Matcher m = PADROES[indice].matcher(ssb.toString());
      while (m.find()) {
        marcasEncontradas.add(
            new int[] {
              m.start(), m.end(), m.start(1), m.end(1)
            });
      }
      for (int sitio = marcasEncontradas.size() - 1; sitio >= 0; sitio--) {
        int[] p = marcasEncontradas.get(sitio);
        CharSequence miolo = ssb.subSequence(p[2], p[3]);
        ssb.replace(p[0], p[1], miolo);
        // The span covers only the inner text. Example: "*oi*" at 0..4 becomes "oi" with a bold
        // span at 0..2.
        ssb.setSpan(span(indice), p[0], p[0] + miolo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    return ssb;
  }

  private static Object span(int tipo) {
    switch (tipo) {
      case 0:
        return new StyleSpan(Typeface.BOLD);
      case 1:
        return new StyleSpan(Typeface.ITALIC);
      case 2:
        return new StrikethroughSpan();
      default:
        // Index 3, the backtick pattern, and any higher index fall here.
        return new TypefaceSpan("monospace");
    }
  }
}
