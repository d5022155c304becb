// Stand-in for the MathView library (a TeX renderer, not served here): a WebView that loads the
// text it is given as a page, with no math renderer behind it.
package io.github.kexanie.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MathView extends WebView {
    private String mText = "";

    public MathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        loadDataWithBaseURL(null, "<html><body>" + text + "</body></html>", "text/html", "utf-8", null);
    }
}
