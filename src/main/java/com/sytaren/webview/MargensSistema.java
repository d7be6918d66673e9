package com.sytaren.webview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Cor das barras do sistema. A partir da API 35 a activity é desenhada
 * edge-to-edge: o fundo do conteúdo pinta a zona das barras e o conteúdo recebe
 * padding com os insets. Abaixo disso basta a cor da barra de estado.
 */
final class MargensSistema {

    private MargensSistema() {
    }

    /** Mesma cor por cima e por baixo. */
    static void aplicar(Activity activity, int cor) {
        aplicar(activity, cor, cor);
    }

    /**
     * @param topo  cor atrás da barra de estado
     * @param baixo cor do resto do fundo, incluindo a barra de navegação
     */
    static void aplicar(Activity activity, int topo, int baixo) {
        Window window = activity.getWindow();

        // Below API 35 only the status bar colour is set. baixo is ignored, and no insets listener
        // or tag is installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(topo);
            return;
        }

        // Edge-to-edge explícito.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Sem o véu de contraste que o sistema põe por cima das barras.
        window.setNavigationBarContrastEnforced(false);
        window.setStatusBarContrastEnforced(false);

        View conteudo = activity.findViewById(android.R.id.content);

        // One Fundo paints both the status bar strip and the rest of the background.
        Fundo fundo = new Fundo(topo, baixo);
        conteudo.setBackground(fundo);
        // Guardado na vista para cor() o poder alterar mais tarde.
        conteudo.setTag(R.id.margens_sistema_fundo, fundo);
        iconesClaros(activity, conteudo, topo, baixo);

        ViewCompat.setOnApplyWindowInsetsListener(conteudo, (v, insets) -> {
            Insets barras = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // com o teclado aberto, o conteúdo fica acima dele
            int teclado = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;

            // Bottom padding is the larger of the bottom bar and the keyboard, not their sum. For
            // example, bar 48 and keyboard 800 give 800.
            v.setPadding(barras.left, barras.top, barras.right, Math.max(barras.bottom, teclado));
            // a faixa de topo tem a altura das barras de cima
            fundo.alturaTopo = barras.top;
            fundo.invalidateSelf();

            // Consuming the insets stops them reaching child views, so children must not pad for
            // the bars again.
            return WindowInsetsCompat.CONSUMED;
        });
        // This forces a dispatch, so the listener also runs when insets were already applied.
        ViewCompat.requestApplyInsets(conteudo);
    }

    /** Muda só a cor de topo. */
    static void cor(Activity activity, int topo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            activity.getWindow().setStatusBarColor(topo);
            return;
        }

        View conteudo = activity.findViewById(android.R.id.content);
        Object tag = conteudo.getTag(R.id.margens_sistema_fundo);
        // On API 35 and up, calling cor() before aplicar() has no effect.
        if (!(tag instanceof Fundo)) return;  // aplicar() ainda não correu

        Fundo fundo = (Fundo) tag;
        fundo.topo = topo;
        fundo.invalidateSelf();
        iconesClaros(activity, conteudo, topo, fundo.baixo);
    }

    /** Ícones escuros sobre cores claras, claros sobre cores escuras. */
    private static void iconesClaros(Activity activity, View conteudo, int topo, int baixo) {
        WindowInsetsControllerCompat insets =
                WindowCompat.getInsetsController(activity.getWindow(), conteudo);
        // Luminance above 0.5 selects dark icons. White (1.0) gives dark icons, black (0.0) light
        // ones.
        insets.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(topo) > 0.5);
        insets.setAppearanceLightNavigationBars(ColorUtils.calculateLuminance(baixo) > 0.5);
    }

    /**
     * Pinta tudo em {@link #baixo} e por cima um rectângulo em {@link #topo}
     * com a altura das barras de cima.
     */
    private static final class Fundo extends Drawable {

        /** Cor da faixa de topo. */
        int topo;

        /** Altura da faixa de topo. */
        int alturaTopo;

        final int baixo;
        private final Paint tinta = new Paint();

        Fundo(int topo, int baixo) {
            this.topo = topo;
            this.baixo = baixo;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawColor(baixo);
            // alturaTopo stays 0 until the first insets arrive. Until then only baixo is drawn.
            if (alturaTopo > 0) {
                tinta.setColor(topo);
                canvas.drawRect(0, 0, getBounds().width(), alturaTopo, tinta);
            }
        }

        /**
         * Alpha and colour filters are ignored, and getOpacity always reports OPAQUE.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
