package com.melvarel.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class is the In App Content Fragment class and provides an advanced way to display In App Content.
 */

@SuppressWarnings("unused")
abstract class SMInAppContentFragment extends DialogFragment {

    /**
     * Keys of the arguments bundle. initialiseFragment writes them and onCreateView reads them
     * back, so type, category and count survive when the system recreates the fragment.
     */
    static final String CONTENT_TYPE = "ContentType";
    static final String CONTENT_CATEGORY = "ContentCategory";
    static final String CONTENT_COUNT = "ContentCount";
    /**
     * Keys of the saved-state bundle. CONTENT is only written and read when the cache is loaded
     * synchronously.
     */
    final String CONTENT = "Content";

    final String IS_FULL_SCREEN = "IsFullScreen";

    boolean fullScreen = false;

    /**
     * These are defaults until initialiseFragment or the arguments overwrite them. If type stays
     * null, onCreateView returns no view.
     */
    int count = 1;
    String category = null;
    SMContentType type = null;
    ArrayList<SMInAppContent> contents = null;

    /**
     * Created on first use by getWebServiceManager and then reused for the life of this fragment.
     */
    private WebServiceManager webServiceManager;

    /**
     * Instantiates and return the InAppContentManager.
     *
     * @return Instance of the InAppContentManager.
     */
    InAppContentManager getInAppContentManager() {
        // Every call builds a new manager. Overriding this method changes the manager used by
        // every loading path.
        return new InAppContentManager();
    }

    /**
     * Instantiates and return the ButtonFactory.
     *
     * @return Instance of the ButtonFactory.
     */
    ButtonFactory getButtonFactory() {
        return new ButtonFactory(getActivity());
    }

    /**
     * Lazily instantiates and return the WebServiceManager of this fragment
     *
     * @return Instance of the WebServiceManager.
     */
    WebServiceManager getWebServiceManager() {
        // The manager is bound to the activity attached when this first runs.
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager(getActivity());
        }

        return webServiceManager;
    }

    /**
     * Instantiates and return the SMEventPushOpened.
     *
     * @param contentId   the id of the opened content
     * @param data        the message or notification data for this message
     * @param displayMode the display mode of the message
     * @return A new instance of the SMEventPushOpened.
     */
    SMEventPushOpened getEventPushOpened(String contentId, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
        return new SMEventPushOpened(contentId, data, displayMode);
    }

    public SMInAppContentFragment() {
    }

    /**
     * Parameters go into the arguments bundle, so they come back after recreation. They also go
     * into the fields, so show() can load content before any view exists. A null type throws at
     * type.getValue().
     */
    static void initialiseFragment(SMInAppContentFragment fragment, SMContentType type, String category, int count) {

        // Supply creation parameters as an argument.
        Bundle args = new Bundle();
        args.putInt(CONTENT_TYPE, type.getValue());
        args.putString(CONTENT_CATEGORY, category);
        args.putInt(CONTENT_COUNT, count);

        fragment.setArguments(args);

        fragment.count = count;
        fragment.category = category;
        fragment.type = type;

        if (SMManager.loadCacheAsynchronously) {
            // set an empty content, to be loaded asynchronously.
            // this ensures the existence of the fragment and allow bundle saving.
            fragment.contents = new ArrayList<>();
        } else {
            // load the content on the user thread (UI).
            // can lead to blocked UI if the cache is big.
            InAppContentManager manager = fragment.getInAppContentManager();
            fragment.contents = manager.getUsableContent(category, type, count);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;

        // From arguments.
        Bundle args = getArguments();

        // Arguments override the fields, so a fragment rebuilt from its bundle gets the same type,
        // count and category.
        if (args != null) {

            SMContentType contentType = SMContentType.fromInteger(
                    args.getInt(CONTENT_TYPE));
            String categoryType = args.getString(CONTENT_CATEGORY);
            int contentCount = args.getInt(CONTENT_COUNT);

            // set the content parameters obtained from the arguments, needed to get the layout.
            this.type = contentType;
            this.count = contentCount;
            this.category = categoryType;
        }

        // From savedInstanceState.
        if (savedInstanceState != null) {

            // Restore from saveinstance
            this.fullScreen = savedInstanceState.getBoolean(IS_FULL_SCREEN);
            // Mirrors the condition in onSaveInstanceState, so CONTENT is only read when it was
            // written. In async mode the empty list makes onViewCreated reload the content.
            if (!SMManager.loadCacheAsynchronously) {
                this.contents = (ArrayList<SMInAppContent>) savedInstanceState.getSerializable(CONTENT);
            } else {
                // set an empty content, to be loaded asynchronously.
                // this ensures the existence of the fragment and allow bundle saving.
                this.contents = new ArrayList<>();
            }
        }

        // Without a type no layout can be chosen. The method then returns null, which the
        // framework treats as a fragment without UI.
        if (this.type != null) {

            // A failure while building the layout is logged here, and the method returns null.
            try {

                // Init the view
                view = this.getInitialisedView(inflater, container);

                // Only show() sets fullScreen, so embedded fragments keep the close button hidden.
                // If the layout lacks sm_close_button, the null lookup throws and the catch below
                // logs it.
                if (fullScreen) {

                    ImageButton closeButton = view.findViewById(R.id.sm_close_button);
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });
                }

            } catch (Exception e) {
                SMLog.e("SM_SDK", this.getString(R.string.sm_error_iac_creating_fragment_layout), e);
            }

        } else {
            SMLog.d("SM_SDK", this.getString(R.string.sm_iac_no_content, this.category));
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {

        boolean hasContent = this.hasContent();

        // In async mode the list is empty at this point, so the view is first built empty and then
        // filled by executeRefresh. If show() already loaded content, nothing is reloaded.
        if (!hasContent && SMManager.loadCacheAsynchronously) {

            // get the content asynchronously
            InAppContentManager manager = getInAppContentManager();

            GlobalCallback refreshCallback = new GlobalCallback() {
                @Override
                public void onAfterProcess(Object result) {

                    contents = (ArrayList<SMInAppContent>) result;
                    executeRefresh(view);
                }
            };

            manager.getUsableContent(this.category, this.type, this.count, refreshCallback);

        }
    }

    /**
     * Builds the contents of the fragment and returns a new View after inflating the correct layout.
     * <p/>
     * The layout to inflate depends on the content type and is dealt with separately by each sub class.
     *
     * @param inflater  The inflater to use.
     * @param container The container to use.
     * @return The inflated view.
     */
    abstract View getInitialisedView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // fullScreen is saved so that a recreated dialog shows its close button again.
        outState.putBoolean(IS_FULL_SCREEN, this.fullScreen);
        if (!SMManager.loadCacheAsynchronously) {
            // the bundle can only save the cache if it is not asynchronous
            outState.putSerializable(CONTENT, this.contents);
        }

        // The framework save is reached through superOnSaveInstanceState. Overriding that method
        // replaces it.
        superOnSaveInstanceState(outState);
    }

    void superOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * This method shows the fragment in full screen dialog.
     * This method is the same as call fragment.show(FragmentManager, Tag), with the difference that it ensures that the fragment is shown in full screen mode.
     * The theme SMFullScreenDialog is used to style the fragment.
     * To make the content dismissible, make sure the layout of the fragment view includes 'sm_close_button' Button
     *
     * @param manager The FragmentManager this fragment will be added to.
     * @param tag     The tag for this fragment.
     */
    @Override
    public void show(final FragmentManager manager, final String tag) {

        // Set before loading so the style is in place before the dialog is created. In async mode
        // the dialog only appears later, from the callback.
        fullScreen = true;
        setStyle(STYLE_NO_FRAME, R.style.SMFullScreenDialog);

        if (SMManager.loadCacheAsynchronously) {

            // get the content asynchronously
            InAppContentManager inAppContentManager = getInAppContentManager();
            final SMInAppContentFragment fragment = this;

            // In async mode show() returns at once. The dialog is shown from the callback only if
            // the list is non-empty; otherwise only a debug line is logged.
            GlobalCallback refreshCallback = new GlobalCallback() {
                @Override
                public void onAfterProcess(Object result) {

                    contents = (ArrayList<SMInAppContent>) result;

                    if (hasContent()) {
                        superShow(manager, tag);
                    } else {
                        SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", fragment.category));
                    }
                }
            };

            inAppContentManager.getUsableContent(this.category, this.type, this.count, refreshCallback);

        } else {

            // check for the cached result - this can lead to block the UI if the cache is big.
            if (this.hasContent()) {
                superShow(manager, tag);
            } else {
                SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", category));
            }
        }
    }

    /**
     * This method shows the fragment in full screen.
     * This method is the same as call fragment.show(FragmentTransaction, Tag), with the difference that it ensures that the fragment is shown in full screen mode
     * The theme SMFullScreenDialog is used to style the fragment.
     * The fragment is only shown if content exists.
     *
     * @param transaction The FragmentTransaction this fragment will be added to.
     * @param tag         The tag for this fragment, as in. FragmentTransaction.add(Fragment, String).
     * @return the identifier of the committed transaction if the content exists and was shown. Returns -1 if no content exists
     */
    @Override
    public int show(final FragmentTransaction transaction, final String tag) {

        int result = -1;

        // This overload must return the transaction id right away. So even in async mode it loads
        // content on the calling thread, with the blocking getUsableContent.
        if (SMManager.loadCacheAsynchronously) {
            InAppContentManager inAppContentManager = getInAppContentManager();
            this.contents = inAppContentManager.getUsableContent(this.category, this.type, this.count);
        }


        // Unlike show(FragmentManager, String), the full-screen style is applied only when content
        // exists. A return of -1 means nothing was committed.
        if (this.hasContent()) {

            fullScreen = true;
            setStyle(STYLE_NO_FRAME, R.style.SMFullScreenDialog);

            result = superShow(transaction, tag);

        } else {
            SMLog.d("SM_SDK", String.format("No content for the category \"%s\"", category));
        }

        return result;
    }

    void superShow(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    int superShow(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    /**
     * Get information if the current instance of contents is not null and contain one or more element
     *
     * @return true if not null or contain one element
     */
    public boolean hasContent() {
        // Null and empty both count as no content.
        return this.contents != null && this.contents.size() > 0;
    }

    /**
     * Get the category given in parameter for the contents
     *
     * @return the category
     */
    public String getContentCategory() {
        return this.category;
    }

    /**
     * Get the type given in parameter
     *
     * @return the content type
     */
    public SMContentType getContentType() {
        return this.type;
    }

    /**
     * Get the number of contents available
     *
     * @return 0 if not any contents or the number of contents
     */
    public int getContentCount() {
        return this.contents == null ? 0 : this.contents.size();
    }


    /**
     * Get the content from the cache and refresh it into this InAppContentFragment.
     * This method should not be used for fullScreen InAppContentFragment
     */
    public void refresh() {

        // Errors while starting the reload are logged and not rethrown.
        try {
            InAppContentManager inAppContentManager = getInAppContentManager();

            GlobalCallback refreshCallback = new GlobalCallback() {
                @Override
                public void onAfterProcess(Object result) {

                    ArrayList<SMInAppContent> newContent = (ArrayList<SMInAppContent>) result;

                    // A null result keeps the current list. ArrayList.equals compares element by
                    // element with equals, so an equal list skips the redraw.
                    if (newContent != null && !newContent.equals(contents)) {

                        contents = newContent;

                        // The redraw needs the fragment to be visible and its view to exist.
                        // Otherwise the new list is kept for the next time the view is built.
                        if (isVisible() && hasContent()) {

                            View view = getView();

                            if (view != null) {
                                // only refresh when the view still exists
                                executeRefresh(view);

                            }
                        }

                    }
                }
            };

            inAppContentManager.getUsableContent(this.category, this.type, this.count, refreshCallback);

        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while refreshing the In App Content", e);
        }
    }

    /**
     * Executes the content refresh for sub-classes
     *
     * @param view the view to refresh
     */
    abstract void executeRefresh(View view);

    /**
     * Only unseen content sends an open event. The event is sent first, then the content is passed
     * to markAsSeen.
     */
    void sendOpenEvent(SMInAppContent content) {

        if (!content.seen) {
            // Send the open event
            SMEventPushOpened openEvent = this.getEventPushOpened(
                    content.id,
                    content.data,
                    content.displayMode
            );

            this.getWebServiceManager().sendEvent(openEvent);

            // Mark as seen
            this.getInAppContentManager().markAsSeen(content);
        }
    }
}
