package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows the first content of a Url category as a page in a web view.
 */
public class SMInAppContentUrlFragment extends SMInAppContentFragment {

    WebChromeClient getWebChromeClient() {
        return new WebChromeClient();
    }

    /**
     * Create an instance of named SMInAppContentUrlFragment and initialise the content.
     *
     * @param category Content category
     * @return a valid SMInAppContentUrlFragment or null if error occurred or category is null
     * @see #show(FragmentManager, String)
     */
    @SuppressWarnings("unused")
    public static SMInAppContentUrlFragment newInstance(String category) {

        SMInAppContentUrlFragment fragment = null;

        try {
            // validate parameters
            if (category == null) {
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
                return null;
            }

            fragment = new SMInAppContentUrlFragment();

            // Count is fixed to 1 because only contents.get(0) is loaded.
            initialiseFragment(fragment, SMContentType.Url, category, 1);

        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
            fragment = null;
        }

        return fragment;
    }

    /**
     * Initializes the web view layout of the fragment for its specific elements.
     *
     * @param inflater  The inflater to use.
     * @param container The container to use.
     * @return Root view for the Fragment.
     */
    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup container) {

        View root = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);

        if (this.hasContent()) {

            final SMInAppContent content = contents.get(0);

            SMWebView webView = root.findViewById(R.id.sm_inappcontent_web_view);

            // The chrome client and JavaScript are configured before loadUrl, so the first load
            // already uses them.
            webView.setWebChromeClient(getWebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(content.body.toString());

            sendOpenEvent(content);
        }

        return root;
    }

    @Override
    void executeRefresh(View view) {

        SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);

        // Reloads the page from the first content and reports it as opened, unless it was already
        // seen.
        if (this.hasContent()) {
            final SMInAppContent content = contents.get(0);
            String url = content.body.toString();
            webView.loadUrl(url);
            sendOpenEvent(content);
        }
    }
}
