package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows every usable HTML content of a category as a vertical list in a RecyclerView.
 */
public class SMInAppContentHtmlFragment extends SMInAppContentFragment {

    /**
     * Factory methods for the layout manager and adapter; overriding them changes what
     * getInitialisedView and executeRefresh use.
     */
    LinearLayoutManager getLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        return new LinearLayoutManager(context, orientation, reverseLayout);
    }

    IACHtmlLayoutAdapter getIACHtmlLayoutAdapter(Activity context, SMInAppContentHtmlFragment fragment, ArrayList<SMInAppContent> contents) {
        return new IACHtmlLayoutAdapter(context, fragment, contents);
    }

    /**
     * Public constructor for IAC HTML implementation of the InAppContentFragment
     */
    public SMInAppContentHtmlFragment() {
    }

    /**
     * Create an instance of named SMInAppContentHtmlFragment and initialise the content.
     *
     * @param category Content category
     * @return a valid SMInAppContentHtmlFragment or null if error occurred or category is null
     * @see #show(FragmentManager, String)
     */
    @SuppressWarnings("unused")
    public static SMInAppContentHtmlFragment newInstance(String category) {
        // A count of -1 requests all content of the category.
        return newInstance(category, -1);
    }

    /**
     * Create an instance of named SMInAppContentHtmlFragment and initialise the content.
     *
     * @param category Content category
     * @param count    Number of content to get, -1 to get all content
     * @return a valid SMInAppContentHtmlFragment or null if error occurred or category is null or count < -1 or count == 0
     * @see #show(FragmentManager, String)
     */
    @SuppressWarnings("unused")
    public static SMInAppContentHtmlFragment newInstance(String category, int count) {

        SMInAppContentHtmlFragment fragment = null;

        // A valid count is -1 or any positive number; 0 or anything below -1 returns null, as does
        // an exception thrown after construction.
        try {
            // validate parameters
            if (category == null) {
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
                return null;
            } else if (count < -1 || count == 0) {
                SMLog.d("SM_SDK", "Argument 'count' is invalid");
                return null;
            }

            fragment = new SMInAppContentHtmlFragment();

            initialiseFragment(fragment, SMContentType.Html, category, count);

        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
            fragment = null;
        }

        return fragment;
    }

    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup container) {

        View root = inflater.inflate(R.layout.fragment_sm_inappcontent_recycler_view, container, false);
        RecyclerView contentContainer = root.findViewById(R.id.sm_inappcontent_recycler_view);

        RecyclerView.LayoutManager layoutManager = getLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        IACHtmlLayoutAdapter layoutAdapter = getIACHtmlLayoutAdapter(getActivity(), this, contents);

        contentContainer.setLayoutManager(layoutManager);
        contentContainer.setAdapter(layoutAdapter);
        // Tells RecyclerView that adapter changes don't alter its own size, so item changes don't
        // trigger a relayout of the container.
        contentContainer.setHasFixedSize(true);

        return root;
    }

    @Override
    void executeRefresh(View view) {

        RecyclerView contentContainer = view.findViewById(R.id.sm_inappcontent_recycler_view);

        // A new adapter over the current list replaces the old one, so the whole list is rebound.
        IACHtmlLayoutAdapter adapter = getIACHtmlLayoutAdapter(getActivity(), this, contents);
        contentContainer.setAdapter(adapter);
    }
}
