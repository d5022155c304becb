/*
 * Collects TeX formulas into one string, wraps it in a font colour and hands it to the formula
 * view, then reveals the widget through the base class once the view reports it has rendered.
 * Orientation comes from the widgetOrientation attribute; when that is absent, the current screen
 * configuration decides it, and orientation sets how formulas are delimited. show() sets the flags
 * that the render callbacks read: mVisible stays true until hide(), and mShowed lets the base show
 * run only once per show() call. The usual sequence is clear(), then addFormula() for each
 * formula, then prepareFormulas().
 */
package com.evdavio.betaphysics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Класс реализующий виджет и основную логику, а конкретно событий,
 * для отображения и показа формул.
 */
abstract class WidgetTex extends WidgetBase {
    protected final AppCompatActivity mActivity;
    protected FormulasView mMathView;
    protected final String mSwearText;
    protected String mFormulaTex;
    private final int mFontColor;
    protected final int mOrientation;

    /**
     * mVisible is true between show() and hide(). mShowed stops the rendered listener and the
     * progress callback from both revealing the same result.
     */
    private boolean mShowed, mVisible;

    protected static final int ORIENTATION_VERTICAL = 0;
    protected static final int ORIENTATION_HORIZONTAL = 1;


    public WidgetTex(Context poContext, AttributeSet poAttrs, int layout, int fontColor) {
        super(poContext, poAttrs);

        mShowed = false;
        mVisible = false;

        mSwearText = getContext().getString(R.string.swear_text);

        mFormulaTex = "";

        mFontColor = fontColor;


        //Определение, данный виджет горизонтальный или вертикальный.
        int defaultOrientation;
        if (poContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            defaultOrientation = ORIENTATION_HORIZONTAL;
        } else {
            defaultOrientation = ORIENTATION_VERTICAL;
        }
        TypedArray typedArray = poContext.getTheme().obtainStyledAttributes(
                poAttrs,
                R.styleable.WidgetFormulas,
                0, 0);
        // An explicit attribute value wins; otherwise a landscape configuration gives
        // ORIENTATION_HORIZONTAL and anything else gives ORIENTATION_VERTICAL.
        mOrientation = typedArray.getInteger(R.styleable.WidgetFormulas_widgetOrientation, defaultOrientation);
        typedArray.recycle();

        mActivity = BetaphysicsApplication.getActivity(getContext());

        // The layout is inflated into this widget, so the findViewById on the next line can find
        // widget_formula only after this call.
        inflate(poContext, layout, this);

        mMathView = findViewById(R.id.widget_formula);

        //Вызывается когда в WebView отрисовались формулы
        FormulasView.OnRenderedListener l = new FormulasView.OnRenderedListener() {
            //Если виджет в данный момент отображается то инициализировать показ формул
            public void run() {
                // Render events that arrive before show() or after hide() are ignored.
                if (mVisible && !mShowed) {
                    mShowed = true;
                    WidgetTex.super.show(mResult);
                }
            }
        };
        mMathView.setOnRenderedListener(l);

        mMathView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Progress 100 means the page finished loading. Whichever of this callback and the
                // rendered listener fires first reveals the widget, and mShowed makes the other
                // one do nothing.
                if (progress == 100) {
                    //Если виджет в данный момент отображается то инициализировать показ формул
                    if (mVisible && !mShowed) {
                        mShowed = true;
                        WidgetTex.super.show(mResult);
                    }
                }
            }
        });

        // Setting a WebViewClient, even with empty callbacks, makes the view handle navigations
        // itself instead of passing them to another app.
        mMathView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

    }

    /**
     * Заносит следующую формулу в строку для отображения.
     *
     * @param psFormula TeX
     */
    protected void addFormula(String psFormula) {
        if (mOrientation == ORIENTATION_HORIZONTAL) {
            // Horizontal mode joins formulas on one line with \qquad spacing; prepareFormulas adds
            // the outer $$ later. For example, "F=ma" appends " \qquad \mathbf{F=ma} ". Vertical
            // mode gives each formula its own $$ display block.
            mFormulaTex += " \\qquad " + "\\mathbf{" + psFormula + "} ";
        } else {
            mFormulaTex += " $$ " + "\\mathbf{ " + psFormula + "} $$ ";
        }
    }

    /**
     * Заносит всю строку в отображение.
     */
    protected void prepareFormulas() {
        if (mOrientation == ORIENTATION_HORIZONTAL) {
            // Only horizontal text needs the outer delimiters, because vertical entries already
            // carry their own. Each call adds another pair.
            mFormulaTex = " $$ " + mFormulaTex + " $$ ";
        }
        // Цвет шрифта формул в виде #RRGGBB.
        String hexColor = String.format("#%06X", (0xFFFFFF & mFontColor));
        mMathView.setText("<font color='" + hexColor + "'>" + mFormulaTex + "</font>");
    }

    /**
     * Показать
     *
     * @param poResult что показать
     */
    @Override
    void show(AlgoResult poResult) {
        // Clearing mShowed lets the next render event reveal the widget again. mResult is stored
        // so the callbacks can pass it to the base show.
        mShowed = false;
        mVisible = true;

        mResult = poResult;

        // On API levels below KitKat, the formula view is invalidated right away instead of
        // waiting for a callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            invalidateFormulas();
        }
    }

    protected void clear() {
        // Only the collected TeX is reset; the view keeps its current text until prepareFormulas
        // runs again.
        mFormulaTex = "";
    }

    @Override
    void hide() {
        // Clearing mVisible makes any later render callback skip revealing the widget.
        mVisible = false;

        super.hide();
    }

    /**
     * Перерисовать формулы
     */
    protected void invalidateFormulas() {
        if (mMathView != null) {
            mMathView.invalidate();
        }
    }

}
