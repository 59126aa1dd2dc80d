/*
 * Feeds a RecyclerView with cards that each show one in-app content item as a plain title, an
 * HTML-rendered body and up to two link buttons. onCreateViewHolder inflates a card and records
 * the parent's width at that moment in the holder. onBindViewHolder fills the card from the shared
 * contents list, hides both buttons, shows one or two according to the item's links, and reports
 * the binding to the fragment through sendOpenEvent. A single ButtonFactory is created lazily from
 * the activity and reused for every card, both to size the two-button row and to handle clicks.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class IACHtmlLayoutAdapter extends RecyclerView.Adapter<IACHtmlLayoutAdapter.IACHtmlViewHolder> {
    static class IACHtmlViewHolder extends RecyclerView.ViewHolder {
        CardView view;
        TextView title;
        TextView body;
        Button firstButton;
        Button secondButton;
        LinearLayout buttonContainer;
        /**
         * Parent width captured once in onCreateViewHolder and not refreshed on rebind; it is the
         * space getButtonMaxWidths measures against when a card has two or more links.
         */
        int availableWidth;

        public IACHtmlViewHolder(View cardView, int width) {
            super(cardView);
            this.view = (CardView) cardView;
            this.title = cardView.findViewById(R.id.sm_iac_html_title);
            this.body = cardView.findViewById(R.id.sm_iac_html_body);
            this.availableWidth = width;
            this.buttonContainer = cardView.findViewById(R.id.sm_iac_html_button_container);
            this.firstButton = cardView.findViewById(R.id.sm_iac_html_first_button);
            this.secondButton = cardView.findViewById(R.id.sm_iac_html_second_button);
        }
    }

    /**
     * The list is held, not copied; getItemCount and onBindViewHolder read it directly, so the
     * adapter must be notified when it changes.
     */
    ArrayList<SMInAppContent> contents;
    Activity activity;
    SMInAppContentFragment fragment;
    private ButtonFactory buttonFactory;

    LayoutInflater getLayoutInflater(Context context) { return LayoutInflater.from(context); }
    /**
     * Built on first use from the activity; the same instance then serves the sizing and click
     * handling of every card.
     */
    ButtonFactory getButtonFactory() { if(buttonFactory == null) buttonFactory = new ButtonFactory(activity); return buttonFactory; }
    IACHtmlViewHolder getIACHtmlViewHolder(View view, int viewWidth) { return new IACHtmlViewHolder(view, viewWidth); }

    public IACHtmlLayoutAdapter(Activity activity , SMInAppContentFragment fragment , ArrayList<SMInAppContent> contents) {
        this.activity = activity;
        this.fragment = fragment;
        this.contents = contents;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final IACHtmlViewHolder viewHolder, int i) {
        final SMInAppContent content = contents.get(i);

        // display mandatory fields
        viewHolder.title.setText(content.title);
        // Html.fromHtml(String, int) exists only from API 24. Older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            viewHolder.body.setText(Html.fromHtml(content.body.toString()));
        }
        else
        {
            viewHolder.body.setText(Html.fromHtml(content.body.toString(), Html.FROM_HTML_MODE_LEGACY));
        }

        // A recycled card first hides the buttons of the content it showed before.
        viewHolder.firstButton.setVisibility(View.GONE);
        viewHolder.secondButton.setVisibility(View.GONE);

        // With null links no button is shown, but the open event at the end of the method still
        // fires.
        if(content.links != null)
        {
            final ButtonFactory buttonFactory = getButtonFactory();
            switch (content.links.length)
            {
                // Zero links leaves both buttons hidden; the open event is sent here because the
                // return skips the one at the end, so each binding sends it exactly once.
                case 0:
                    fragment.sendOpenEvent(content);
                    return;
                // One link falls through to the shared code below, which shows only the first
                // button.
                case 1:
                    break;
                // Two or more links show only the first two. The row turns vertical when the
                // BUTTON_ACTUAL_MAX_WIDTH value exceeds the BUTTON_POSSIBLE_MAX_WIDTH value, e.g.
                // 300 against 250 gives VERTICAL, 200 against 250 gives HORIZONTAL.
                default:
                    float[] maxWidths = buttonFactory.getButtonMaxWidths(R.layout.sm_iac_link, activity.getLayoutInflater(), viewHolder.availableWidth, content.links, R.style.Melvarel_InAppContents_Html_CardLinkContainer, R.style.Melvarel_InAppContents_Html_CardLink);
                    viewHolder.buttonContainer.setOrientation(maxWidths[ButtonFactory.BUTTON_ACTUAL_MAX_WIDTH] > maxWidths[ButtonFactory.BUTTON_POSSIBLE_MAX_WIDTH] ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    viewHolder.secondButton.setVisibility(View.VISIBLE);
                    // The listener captures this binding's content, so setting it again on each
                    // bind replaces the one a recycled card carried.
                    viewHolder.secondButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buttonFactory.onButtonClick(content.links[1], content);
                        }
                    });
                    viewHolder.secondButton.setText(content.links[1].label);
            }
            // Reached for one link and for two or more; only the zero-link case returns before
            // this.
            viewHolder.firstButton.setVisibility(View.VISIBLE);
            viewHolder.firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonFactory.onButtonClick(content.links[0], content);
                }
            });
            viewHolder.firstButton.setText(content.links[0].label);
        }
        // Sent on every bind, so scrolling a card out and back in sends it again.
        fragment.sendOpenEvent(content);
    }

    @NonNull
    @Override
    public IACHtmlViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the card to itself.
        View cardView = getLayoutInflater(viewGroup.getContext()).inflate(R.layout.iac_html_card_layout, viewGroup, false);

        return getIACHtmlViewHolder(cardView, viewGroup.getWidth());
    }
}
