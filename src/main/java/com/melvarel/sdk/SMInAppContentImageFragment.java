package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows only the first content of an Image category. Any tap on it opens that content's first
 * link.
 */
public class SMInAppContentImageFragment extends SMInAppContentFragment implements View.OnTouchListener {

    /**
     * Class constructor. Use SMInAppContentImageFragment.newInstance() instead of this constructor to initialise the content.
     *
     * @see #newInstance(String category)
     */
    public SMInAppContentImageFragment() {
    }

    /**
     * Create an instance of named SMInAppContentImageFragment and initialise the content.
     *
     * @param category Content category
     * @return a valid SMInAppContentImageFragment or null if error occurred or category is null
     * @see #show(FragmentManager, String)
     */
    @SuppressWarnings("unused")
    public static SMInAppContentImageFragment newInstance(String category) {

        SMInAppContentImageFragment fragment = null;

        try {
            // validate parameters
            if (category == null) {
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
                return null;
            }

            fragment = new SMInAppContentImageFragment();

            // Count is fixed to 1 because only contents.get(0) is ever displayed.
            initialiseFragment(fragment, SMContentType.Image, category, 1);

        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
            fragment = null;
        }

        return fragment;
    }

    /**
     * Initializes the image layout of the fragment for its specific elements.
     *
     * @param inflater  The inflater to use.
     * @param container The container to use.
     * @return Root view for the Fragment.
     */
    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup container) {

        final View root = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);

        // Without content the bare layout is returned, for example in async mode before the
        // callback has delivered the list.
        if (this.hasContent()) {

            final SMInAppContent content = contents.get(0);
            SMWebView webView = root.findViewById(R.id.sm_inappcontent_web_view);

            // A bitmap takes priority: the web view is hidden and the image view shown. Otherwise
            // the body string is loaded into the web view.
            if (content.image != null) {

                ImageView imageView = root.findViewById(R.id.sm_inappcontent_image_view);
                webView.setVisibility(View.GONE);
                imageView.setImageBitmap(content.image);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnTouchListener(this);
            } else {
                webView.loadImage(content.body.toString());
                webView.setOnTouchListener(this);
            }

            // The open event is sent once the view is built; sendOpenEvent skips content that is
            // already seen.
            sendOpenEvent(content);
        }

        return root;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Acting only on ACTION_UP makes a press-and-release fire one click instead of one per
        // touch event.
        if (event.getAction() == MotionEvent.ACTION_UP && this.hasContent()) {

            final SMInAppContent content = contents.get(0);
            if(content.links != null && content.links.length > 0){
                // Always take the first link for image type
                this.getButtonFactory().onButtonClick(content.links[0], content);

            }

        }

        // Returning true consumes every touch, so the touched view does not handle it further.
        return true;
    }

    @Override
    void executeRefresh(View view) {

        SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);

        if (this.hasContent()) {
            final SMInAppContent content = contents.get(0);

            if (content != null) {

                String url = content.body.toString();
                webView.loadImage(url);
                sendOpenEvent(content);
            }
        }
    }
}
