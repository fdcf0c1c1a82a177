/*
 * Reads a title and url from the launch intent, shows the title in the header and loads the url in
 * an embedded WebView with JavaScript and DOM storage on. Back presses walk the page history
 * before leaving, and the view is destroyed with the screen.
 */
package com.eldania.ishop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.status.StatusBarCompat;

/**
 * Shows one H5 page (agreement, about, service, rules...) under the app's header. An empty title
 * is replaced by the page's own.
 */
public class ActivityWebView extends AppBaseActivity {

    private WebView webView;
    private TextView textTitle;

    public static void open(Context context, String title, String url) {
        Intent intent = new Intent(context, ActivityWebView.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, findViewById(R.id.headerView));

        // Final so that the chrome client below can test whether the caller gave a title.
        final String title = getIntent().getStringExtra("title");
        textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(title);
        ImageView returnImage = (ImageView) findViewById(R.id.returnImage);
        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // links open here, not in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // Runs for each loaded page, so with no caller title the header follows the
                // current page.
                if (TextUtils.isEmpty(title)) textTitle.setText(pageTitle);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Pages opened inside the view go back one at a time; the screen closes only at the first
        // page.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Released before the activity's own teardown, which stops this view's page loading and
        // scripts.
        webView.destroy();
        super.onDestroy();
    }
}
