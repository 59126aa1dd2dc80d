package com.melvarel.sdk;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

/**
 * Activity that will be used to display the inapp message.
 *
 */
public class SMViewActivity extends MainActivity {
    /**
     * Created once and kept for the life of this activity, so a configuration change re-attaches
     * the same page instead of reloading it.
     */
    SMWebView webView;

    RelativeLayout container;

    /**
     * Returns a newly created SMWebView.
     * <br/>This will be used to instantiate the WebView.
     */
    SMWebView getWebView(){
        return new SMWebView(this);
    }

    /**
     * Returns the layoutParams used for the WebView.
     * <br/>This will be used for the Layout of the WebView.
     */
    RelativeLayout.LayoutParams getLayoutParams(){
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns a newly created WebChromeClient.
     * <br/>This will be used by the WebView, you need to override it only if you want to add
     * your own implementation of WebChromeClient.
     */
    WebChromeClient getWebChromeClient(){
        return new WebChromeClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean menuOption = superOnCreateOptionsMenu(menu);

        // Only Url messages can browse between pages, so only they get the back and forward
        // navigation group made visible.
        if (message != null && message.type == SMMessageType.Url) {
            menu.setGroupVisible(R.id.sm_action_url_navigation_group, true);
        }

        return menuOption;
    }

    public boolean superOnCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu, R.menu.menu_view);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Home closes the viewer and consumes the event; every other id, including back and
        // forward, also passes to the parent handler below.
        if (id == android.R.id.home) {
            finish();
            return true;
        }else if(id == R.id.sm_action_navigation_back){
            navigateBack();
        }else if(id == R.id.sm_action_navigation_forward){
            navigateForward();
        }else{
            executeButtonAction(id);
        }

        return superOnOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Detach the existing webView so that it is reused instead of being recreated with the new layout.
        if(webView != null){
            container.removeView(webView);
        }

        superOnConfigurationChanged(newConfig);

        // Inflating the layout again creates a new container, and initView re-attaches the
        // existing webView to it.
        setContentView(R.layout.activity_view);
        initView();
    }

    @Override
    protected void onDestroy() {
        // The page's scripts and renderer stop with the viewer.
        if(webView != null){
            container.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        superOnSaveInstanceState(outState);

        if(webView != null){
            // WebView history and state go into the same bundle, after the parent has written its
            // own state.
            webView.saveState(outState);
        }
    }

    void superOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        superOnRestoreInstanceState(savedInstanceState);

        if(webView != null){
            webView.restoreState(savedInstanceState);
        }
    }

    void superOnRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    void initView(){
        superInitView();

        createContent();
    }

    void superInitView() {
        super.initView();
    }

    /**
     * The message is loaded only the first time, while webView is still null; later calls just
     * re-attach it. A null message leaves an empty view.
     */
    void createContent(){
        container = findViewById(R.id.sm_view_container);
        if(webView == null) {
            RelativeLayout.LayoutParams params = getLayoutParams();

            webView = getWebView();
            webView.setLayoutParams(params);

            if (message != null) {
                if (message.type == SMMessageType.Image) {
                    webView.loadImage(message.body.toString());
                } else if (message.type == SMMessageType.Html) {
                    // Base64 stops loadData from reading characters such as '%' or '#' in the HTML
                    // as URL escapes. On Android getBytes() uses UTF-8, which matches the declared
                    // charset.
                    webView.loadData(Base64.encodeToString(message.body.toString().getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
                } else {
                    // Every type other than Image or Html lands here. With a WebViewClient set,
                    // clicked links open inside this view rather than in another app.
                    webView.setWebViewClient(new WebViewClient() {
                        public void onLoadResource(WebView view, String url) {
                            // Refresh the navigation icons whenever a resource is loaded.
                            enableNavigationIcons();
                        }
                    });
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebChromeClient(getWebChromeClient());

                    webView.loadUrl(message.body.toString());
                }
            }
        }
        // Runs on every call, so the webView must not have a parent at this point.
        container.addView(webView);
    }

    /**
     * Open the last page in the browsing history.
     */
    void navigateBack(){
        if(webView != null){
            webView.goBack();
        }
    }

    /**
     * Open the next page in the browsing history.
     */
    void navigateForward(){
        if(webView != null){
            webView.goForward();
        }
    }

    /**
     * Enables/Disables the navigation buttons depending if "forward" or "back" navigation is possible on the webview history.
     */
    void enableNavigationIcons() {
        if(webView != null){
            enableNavigationIcon(R.id.sm_action_navigation_back, webView.canGoBack());
            enableNavigationIcon(R.id.sm_action_navigation_forward, webView.canGoForward());
        }
    }

    /**
     * Enables the given icon (by its resource id).
     * <br/>A "disabled" icon is not clickable and is visually greyed out.
     *
     * @param iconResourceId The resource id of the icon.
     * @param enable True if the icon must be enabled else false.
     */
    void enableNavigationIcon(int iconResourceId, boolean enable){
        int colorToUse;

        if(enable){
            colorToUse = primaryTextColor;
        }else{
            colorToUse = disabledColor;
        }

        // Does nothing until the action bar menu exists.
        if(actionBarMenu != null) {
            MenuItem menuItem = actionBarMenu.findItem(iconResourceId);
            menuItem.setEnabled(enable);
            // setColorFilter(int, Mode) is deprecated from API 29, so newer devices are given a
            // PorterDuffColorFilter instead. MULTIPLY tints the icon with the chosen colour.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                menuItem.getIcon().setColorFilter(new PorterDuffColorFilter(colorToUse, PorterDuff.Mode.MULTIPLY));
            }else{
                menuItem.getIcon().setColorFilter(colorToUse, PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}
