/*
 * Shows the bundled help page, choosing the Japanese copy in the app assets for a Japanese default
 * locale and the default copy otherwise. The home arrow closes the screen.
 */
package jp.melremex.library.util;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import app.res.IdRes;
import app.res.LayoutRes;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/** WebViewを表示する */

public class WebViewActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_webview);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final WebView webView = findViewById(IdRes.webView);
        final Locale locale = Locale.getDefault();
        // Matches only ja_JP exactly or plain ja. A locale such as Japanese with another region
        // falls through to the default help.
        if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
            webView.loadUrl("file:///android_asset/html-ja/help/index.html");
        } else {
            webView.loadUrl("file:///android_asset/html/help/index.html");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
