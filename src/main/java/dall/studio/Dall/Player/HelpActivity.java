/*
 * Shows the user guide from a page bundled in the app's raw resources inside a WebView, with
 * JavaScript on and caching off. The WebView clients take over the action bar title from the page
 * title. When a page finishes they hide the progress bar and log an analytics event, and they
 * decide for each link whether it opens in the WebView or in another app. The back key steps
 * through the WebView history before closing the screen, and a home item in the menu reloads the
 * start page.
 */
package dall.studio.Dall.Player;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Locale;

import unnamed.Analytics;
import unnamed.DrawableRes;
import unnamed.LayoutIds;
import androidx.core.view.MenuItemCompat;
import unnamed.StringRes;
import unnamed.ViewIds;

public class HelpActivity extends MusicActivity {
    public ProgressBar progressBar;
    public WebView webView;

    public final void loadHelpPage() {
        // The android_res scheme reads the page from the app's own res/raw folder.
        if(webView != null) webView.loadUrl("file:///android_res/raw/index.htm");
    }

    public final void setActivityTitle(String title) {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public final void showProgress(boolean visible) {
        if(progressBar != null) progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void setupContent(Bundle savedInstanceState) {
        setContentView(LayoutIds.help);

        setTitle(StringRes.user_guide);

        progressBar = (ProgressBar) findViewById(ViewIds.progress);
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) findViewById(ViewIds.webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setActivityTitle(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setActivityTitle(view.getTitle());
                Analytics.logEvent("help", view.getTitle(), "success");
                showProgress(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Lowercasing with a fixed English locale keeps the scheme check independent of
                // the device locale. mailto and tel links go to another app through ACTION_VIEW,
                // with a toast when no app can handle them.
                if(url.toLowerCase(Locale.ENGLISH).startsWith("mailto:") || url.toLowerCase(Locale.ENGLISH).startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(view.getContext(), StringRes.operation_failed, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Other links load in this WebView with the progress bar shown; returning true
                    // tells the WebView the link has already been handled.
                    view.loadUrl(url);
                    showProgress(true);
                }

                return true;
            }
        });

        if(webView.getSettings() != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        loadHelpPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 1 is the value onOptionsItemSelected checks in order to reload the start page.
        MenuItem item = menu.add(0, 1, 0, StringRes.home);
        item.setIcon(DrawableRes.ic_home_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItemCompat.setContentDescription(item, getText(StringRes.home));
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history and closes the screen only from the first page; the key
        // is consumed in both cases.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            if(webView.canGoBack()) webView.goBack();
            else finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;

            case 1:
                showProgress(true);
                loadHelpPage();
                break;
        }
        // Every item is reported as handled, including ones that match neither case.
        return true;
    }

    @Override
    public int getDefaultNavItemId() {
        return ViewIds.guide;
    }

    @Override
    public boolean isCastEnabled() {
        return false;
    }
}
