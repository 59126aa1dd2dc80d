package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * This is a {@link WebView} that will be used to display Html, Image or Url.
 * <br/>You should not use this class unless you want an overridden version of the SMWebView.
 *
 */
class SMWebView extends WebView {
    /**
     * Does not call init(); only the two AttributeSet constructors apply those settings.
     */
    public SMWebView(Context context) {
        super(context);
    }

    public SMWebView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public SMWebView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    String getImageHtml(String url){
        // Escape the url so that it cannot break out of the quoted src attribute
        String safeUrl = url == null ? null : url.replace("&", "&amp;").replace("'", "&#39;");
        // A null url is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html>\n");
        sb.append("<head>\n");
        sb.append("<meta http-equiv='Content-Type' content='text/html' charset='UTF-8' />\n");
        sb.append("<style>\n");
        sb.append("*{padding:0px;margin:0px}\n ");
        sb.append("html,body{width:100%;height:100%}\n ");

        // Both layouts centre the image and shrink it to fit the view. max-width and max-height
        // never enlarge it.
        if(DeviceManager.getAndroidVersion() < Build.VERSION_CODES.LOLLIPOP) {
            sb.append("div{width: 100%;height: 100%;text-align:center}\n ");
            sb.append("div:before{content: '';display: inline-block;height: 100%;vertical-align: middle;}\n ");
            sb.append("img{max-width: 100%; max-height: 100%; vertical-align:middle}\n");
        }else{
            sb.append("div{width: 100%;height: 100%; position:relative;}\n ");
            sb.append("img{max-width: 100%; max-height: 100%; position:absolute; display:inline-block; top:50%; left:50%; transform:translate(-50%,-50%)}\n");
        }

        sb.append("</style>\n");
        sb.append("</head>\n");
        sb.append("<body>\n");
        sb.append("<div>\n");
        sb.append("<img src='").append(safeUrl).append("'/>\n");
        sb.append("</div>\n");
        sb.append("</body>\n");
        sb.append("</html>");

        return sb.toString();
    }

    public void init() {
        WebSettings webSettings = getSettings();

        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(false);

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        // Transparent, so the activity layout shows around a small image.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void loadImage(String url) {
        String html = getImageHtml(url);

        // Base64, so a '#' or '%' in the URL is not read as a fragment or an escape.
        loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
    }
}
