/*
 * Shows an in-app message as a modal dialog. newInstance stores the message in the fragment
 * arguments, onCreateDialog inflates the material layout and fills in the title, body and rows of
 * buttons, and onResume sets the window width to three quarters of the screen. Button rows are
 * sized from that width minus the dialog window's horizontal padding, and getMaxButtonPerRow
 * decides how many buttons share a row. The activity field is captured in onCreateDialog and read
 * later by the builder, row, button and dismiss code, so those must run after dialog creation.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class SMDialogFragment extends DialogFragment
{

    //region Properties
    private final float SCREEN_WIDTH_PERCENTAGE = 0.75f;
    /**
     * Bundle key under which newInstance stores the message and onCreateDialog reads it back.
     */
    private static final String NOTIFICATION_ARGUMENT = "Notification";
    /**
     * Created on first use by getButtonFactory and then reused for every button of this dialog.
     */
    private ButtonFactory buttonFactory;
    //endregion

    //region Accessors
    AlertDialog.Builder getBuilder()
    {
        // Uses the activity field, which is assigned at the start of onCreateDialog.
        return new AlertDialog.Builder(activity);
    }
    ButtonFactory getButtonFactory ()
    {
        // Created lazily, so the factory is bound to the activity current at the first call.
        if (buttonFactory == null)
        {
            buttonFactory = new ButtonFactory(getActivity());
        }
        return buttonFactory;
    };

    LinearLayout getTableRow ()
    {
        // A fresh row on each call; addButtons starts one for each group of buttonPerRow buttons.
        return new LinearLayout(activity, null);
    }

    LinearLayout.LayoutParams getButtonParams ()
    {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    StyleHelper getStyleHelper ()
    {
        // A new helper is returned on every call; addButtons asks for one per button.
        return new StyleHelper();
    }
    //endregion

    //region Fields
    InternalInAppMessage notificationMessage;
    /**
     * Set from getActivity() at the start of onCreateDialog and used afterwards by the builders,
     * button code and onDismiss.
     */
    Activity activity;
    //endregion

    //region Public methods
    public static SMDialogFragment newInstance(InternalInAppMessage notificationMessage)
    {
        SMDialogFragment fragment = new SMDialogFragment();
        Bundle args = new Bundle();
        // The message travels in the arguments bundle, which the framework restores when it
        // recreates the fragment, so the message must be Serializable.
        args.putSerializable(SMDialogFragment.NOTIFICATION_ARGUMENT, notificationMessage);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Overrides - AlertDialog
    //Dialog creation

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Captured first because getBuilder, getTableRow, addButtons and onDismiss all read this
        // field.
        activity = getActivity();
        //Create Builder
        AlertDialog.Builder builder = getBuilder();

        //Find definition to inflate
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = null;
        // Inflate and set the layout for the dialog
        try
        {
            // On failure v stays null; the error is logged and the dialog is built without
            // content.
            v = inflater.inflate(R.layout.fragment_smdialog_material, null);
            //Inflate view in builder
            builder.setView(v);

        }
        catch (Exception e)
        {
            SMLog.e("SM_SDK", getString(R.string.sm_error_creating_fragment_layout), e);
        }

        //Get padding

        Dialog dialog = builder.create();
        // This first dialog is built only to read its decor view padding; the dialog that is
        // returned is created again from the same builder at the end.
        Window dialogWindow = dialog.getWindow();
        // Without a window there is no padding to subtract, and the buttons are then skipped
        // below.
        View dialogDecorView = (dialogWindow == null) ? null : dialogWindow.getDecorView();

        //Setting data
        Bundle args = getArguments();
        // With no arguments the inflated layout is left unfilled.
        if (args != null)
        {
            //Copy field
            notificationMessage = (InternalInAppMessage) args.getSerializable(NOTIFICATION_ARGUMENT);

            // Any failure while filling the view is logged, and the partly filled dialog is still
            // returned.
            try
            {
                if (v != null)
                {
                    //Set data from Modal to view
                    addTitle(v, notificationMessage);
                    addContent(v, notificationMessage);
                    if (dialogDecorView != null)
                    {
                        // Width left for buttons is 75% of the screen minus the decor view's left
                        // and right padding; a 1080 px screen with 24 px on each side gives 810 -
                        // 48 = 762 px.
                        addButtons(v, notificationMessage, (getScreenWidth() * SCREEN_WIDTH_PERCENTAGE) - dialogDecorView.getPaddingLeft() - dialogDecorView.getPaddingRight());
                    }
                }
            }
            catch (Exception e)
            {
                SMLog.e("SM_SDK",getString(R.string.sm_error_creating_fragment_layout), e);
            }
        }

        //Finalize
        return builder.create();
    }

    @Override
    public void onResume()
    {
        // The width is applied on every resume and the height follows the content; getDialog()
        // must be non-null at this point.
        Window window = getDialog().getWindow();
        if (window != null)
        {
            window.setLayout((int) (getScreenWidth() * SCREEN_WIDTH_PERCENTAGE), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    float getScreenWidth()
    {
        // Returns 0 when the fragment has no activity, because the Point keeps its default
        // coordinates; otherwise returns the display width in pixels from Display.getSize.
        Point size = new Point();
        Activity activity = getActivity();
        if (activity != null)
        {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getSize(size);
        }
        return size.x;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Local broadcast announcing the dismissal; receivers match on this action string.
        Intent intent = new Intent("SMEventWillDismissNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
        SMLocalBroadcastManager.sendBroadcast(activity, intent);
        // postValue hands the update to the main thread, so it can be called from any thread; null
        // is posted as the event value.
        SMManager.getInstance().getObserverManager().getMessageDismissedLiveData().postValue(null);
        super.onDismiss(dialog);
    }
    //endregion

    //region Private methods
    void addTitle (View v, InternalInAppMessage notification)
    {
        TextView tv = v.findViewById(R.id.sm_dialog_title);
        // A null or empty title hides both the title view and the divider beneath it.
        if (notification.title == null || notification.title.equals(""))
        {
            tv.setVisibility(View.GONE);
            //We should remove a delimiter
            View upperDivider = v.findViewById(R.id.sm_dialog_upper_divider);
            upperDivider.setVisibility(View.GONE);
        }
        else
        {
            tv.setText(notification.title);
        }

    }

    void addContent(View v, InternalInAppMessage notification)
    {
        TextView tv = v.findViewById(R.id.sm_dialog_message);
        // body must be non-null; its toString result is the displayed text.
        tv.setText(notification.body.toString());

        //Set the message view scrollbar
        tv.setVerticalScrollBarEnabled(true);
        // Lets a long message scroll inside the TextView.
        tv.setMovementMethod(new ScrollingMovementMethod());
    }

    void addButtons(View v, InternalInAppMessage notification, float availableWidth)
    {
        Resources resources = getResources();
        int buttonPerRow;
        ButtonFactory butFactory = getButtonFactory();
        SMNotificationButton[] buttons;
        // With no buttons defined, a single default button is created, labelled with the OK string
        // and given the id "#".
        if (notification.buttons == null || notification.buttons.length == 0)
        {
            buttons = new SMNotificationButton[1];
            buttons[0] = new SMNotificationButton();
            buttons[0].action = ButtonFactory.BUTTON_ACTION_DEFAULT;
            buttons[0].id = "#";
            buttons[0].label = resources.getString(R.string.button_ok);
        }
        else
        {
            buttons = notification.buttons;
        }

        LinearLayout buttonsContainer = v.findViewById(R.id.sm_dialog_button_container);
        LinearLayout baseLinear = null;

        // Row width comes from layout_width in the ButtonRow style, falling back to WRAP_CONTENT,
        // and each row gets weight 1.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(getStyleHelper().getLayoutDimension(activity, android.R.attr.layout_width,R.style.Melvarel_Dialog_ButtonRow,LinearLayout.LayoutParams.WRAP_CONTENT),LinearLayout.LayoutParams.WRAP_CONTENT);
        // A single LayoutParams instance is shared by every button, so the margins set below apply
        // to all of them.
        LinearLayout.LayoutParams params = getButtonParams();

        lineParams.weight = 1.0f;

        //Set width to button: Calculate the maximum available width for each element, create the lines
        buttonPerRow = getMaxButtonPerRow(butFactory, buttons, availableWidth);

        //Fill line
        for (int i = 0; i < buttons.length; i++)
        {

            //Create layout
            //done at each rows
            if (i % buttonPerRow == 0 && buttonPerRow > 1)
            {
                // Get the table row to add to this alert dialog
                baseLinear = getTableRow();
                // A new row starts at every multiple of buttonPerRow: with 5 buttons and 2 per
                // row, rows begin at i = 0, 2 and 4 and hold 2, 2 and 1 buttons. With one button
                // per row no row is made and baseLinear stays null.
                baseLinear.setLayoutParams(lineParams);
                baseLinear.setOrientation(LinearLayout.HORIZONTAL);
                baseLinear.setGravity(Gravity.BOTTOM);
                //Add this line
                buttonsContainer.addView(baseLinear);
            }

            //Create Button
            Button physicalButton = butFactory.createButton(R.layout.sm_dialog_button, activity.getLayoutInflater(), buttons[i], notification, this);
            StyleHelper styleHelper = getStyleHelper();

            //Apply margin
            //Check margin on theme
            int margin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_margin, R.style.Melvarel_Dialog_Button, 0);
            // A uniform layout_margin in the button style takes precedence over the per-side
            // margins.
            if (margin != 0)
            {
                //Set margin member
                params.setMargins(margin, margin, margin, margin);
            }
            else
            {
                // Per-side margins: on API 17 and later start and end are tried first, and left
                // and right are used when those resolve to 0.
                int left=0, top=0, right = 0, bottom = 0;
                //Check left
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    left = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginStart, R.style.Melvarel_Dialog_Button, 0);
                }

                if (left == 0)
                {
                    left = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginLeft, R.style.Melvarel_Dialog_Button, 0);
                }
                //Right
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    right = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginEnd, R.style.Melvarel_Dialog_Button, 0);
                }
                if (right == 0)
                {
                    right = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginRight, R.style.Melvarel_Dialog_Button, 0);
                }
                top = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginTop, R.style.Melvarel_Dialog_Button, 0);
                bottom = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginBottom, R.style.Melvarel_Dialog_Button, 0);
                //Should we have more than 0, apply them
                if (left != 0 || top != 0 || right != 0 || bottom != 0)
                {
                    // Applied only if some side is nonzero; otherwise the shared params keep the
                    // margins they already have.
                    params.setMargins(left, top, right, bottom);
                }
            }
            physicalButton.setLayoutParams(params);
            // Labels wrap to at most two lines, and each button goes into the current row, or
            // straight into the container when baseLinear is null.
            physicalButton.setMaxLines(2);
            //Add button to view
            if (baseLinear != null)
            {
                //Add button to line
                baseLinear.addView(physicalButton);
            }
            else
            {
                //Add button to container
                buttonsContainer.addView(physicalButton);
            }
        }
    }

    /**
     * Returns 1 when the actual maximum button width exceeds the possible one. Otherwise it returns
     * availableWidth / the actual width, rounded down; e.g. 762 px with a width of 250 gives 3.
     */
    int getMaxButtonPerRow(ButtonFactory buttonFactory, SMNotificationButton[] buttons, float availableWidth)
    {
        // sizes is indexed by the ButtonFactory constants BUTTON_ACTUAL_MAX_WIDTH and
        // BUTTON_POSSIBLE_MAX_WIDTH, measured with the container and button styles against
        // availableWidth.
        float[] sizes = buttonFactory.getButtonMaxWidths(R.layout.sm_dialog_button, activity.getLayoutInflater(), availableWidth, buttons, R.style.Melvarel_Dialog_ButtonContainer, R.style.Melvarel_Dialog_Button);
        int buttonPerRow;
        if (sizes[ButtonFactory.BUTTON_ACTUAL_MAX_WIDTH] > sizes[ButtonFactory.BUTTON_POSSIBLE_MAX_WIDTH])
        {
            buttonPerRow = 1;
        }
        else
        {
            buttonPerRow = (int) Math.floor(availableWidth / sizes[ButtonFactory.BUTTON_ACTUAL_MAX_WIDTH]);
        }
        return buttonPerRow;
    }
    //endregion
}
