/*
 * Shows a web page inside a fragment with a header bar: the base fragment inflates webview_layout,
 * initViews binds the widgets, initListeners wires the buttons and both WebView clients, and
 * initDatas loads the page. initListeners and initDatas use the widgets found in initViews, so
 * that call must come first. The url and an optional pre_fragment come from the fragment
 * arguments. The back and close buttons do no navigation themselves; they send local broadcasts,
 * and back carries the pre_fragment path. Page start, progress and title events drive the progress
 * bar and the title text.
 */
package com.app.devlib.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.R;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;

public class WebContentActivity extends BaseCompatFragment {
    private View back_btn;
    private TextView title_tv;
    private WebView webview;
    private ProgressBar progressabr;
    /**
     * Path of the fragment to go back to. It is set in initDatas and read when back is tapped, so
     * it stays null if no such argument was passed.
     */
    private String pre_fragment;

    @Override
    public int getContentView() {
        return R.layout.webview_layout;
    }

    @Override
    public void initViews() {
        back_btn = getView(R.id.back_btn);
        title_tv = getView(R.id.title_tv);
        webview = getView(R.id.webview);
        progressabr = getView(R.id.progressabr);
    }

    @Override
    public void initListeners() {
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends an in-process broadcast asking to go back, with pre_fragment as
                // fragment_path. initDatas makes back_btn visible only when that path is
                // non-empty.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_BACK).putExtra("fragment_path", pre_fragment));
            }
        });

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close sends only the close action and no fragment path.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_CLOSE));
            }
        });

        WebSettings webSettings = webview.getSettings();
        // JavaScript and DOM storage are turned on so that pages relying on scripts and
        // localStorage can run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Defers to the default, which returns false, so links open inside this same
                // WebView.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is shown at each page start and hidden at finish. onProgressChanged
                // fills it in between with values from 0 to 100.
                progressabr.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressabr.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressabr.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The header shows the document title once the page reports it, replacing any
                // earlier title.
                title_tv.setText(title);
            }
        });
    }

    @Override
    public void initDatas() {
        String url = getArguments().getString("url");
        // Assigns pre_fragment while testing it. An empty or missing value leaves the back button
        // as the layout set it.
        if (!TextUtils.isEmpty(pre_fragment = getArguments().getString("pre_fragment"))) {
            back_btn.setVisibility(View.VISIBLE);
        }
        webview.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        // The page's renderer and scripts go with the view.
        webview.destroy();
        super.onDestroyView();
    }
}
