/*
 * Builds the views for message buttons, works out width limits for a bar of buttons, and carries
 * out a button's action when it is clicked. A click reports an event to the web service unless the
 * button id is "#", then runs the action picked by the button's action code, and always ends with
 * a local broadcast and a LiveData update naming the clicked button. The helper getters return a
 * new WebServiceManager, DeviceManager, StyleHelper or event object on each call, all built with
 * the stored context.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.Hashtable;

class ButtonFactory {

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    WebServiceManager getWebServiceManager() {
        return new WebServiceManager(context);
    }

    DeviceManager getDeviceManager() {
        return new DeviceManager(context);
    }

    SMEventButtonClick getSMEventButtonClick(String buttonId, String buttonLabel, String messageId, BaseMessage.LogicalType logicalType, Hashtable<String, String> messageData, Hashtable<String, String> buttonData) {
        return new SMEventButtonClick(buttonId, buttonLabel, messageId, logicalType, messageData, buttonData);
    }

    StyleHelper getStyleHelper() {
        return new StyleHelper();
    }

    /**
     * Compared against logicalButton.action in onButtonClick; a code with no case there, such as
     * DEFAULT or JOURNEY_MAP, only produces the click event and the final broadcast.
     */
    final static int BUTTON_ACTION_DEFAULT = 0;
    final static int BUTTON_ACTION_PHONE = 1;
    final static int BUTTON_ACTION_SMS = 2;
    final static int BUTTON_ACTION_EMAIL = 3;
    final static int BUTTON_ACTION_BROWSER = 4;
    final static int BUTTON_ACTION_APP = 5;
    final static int BUTTON_ACTION_OPEN_STORE = 6;
    final static int BUTTON_ACTION_EVENT = 7;
    final static int BUTTON_ACTION_RETURN_TEXT = 8;
    final static int BUTTON_ACTION_RETURN_PICTURE = 9;
    final static int BUTTON_ACTION_RETURN_TEXTPICTURE = 10;
    final static int BUTTON_ACTION_PASSBOOK = 11;
    final static int BUTTON_ACTION_JOURNEY_MAP = 12;
    final static int BUTTON_ACTION_DEEP_LINK = 13;

    /**
     * Indexes into the two-element array returned by getButtonMaxWidths.
     */
    final static int BUTTON_POSSIBLE_MAX_WIDTH = 0;
    final static int BUTTON_ACTUAL_MAX_WIDTH = 1;

    /**
     * Used to build the managers, read the package name, send broadcasts and start the response
     * activity.
     */
    Context context;

    public ButtonFactory(Context context) {this.context = context;}

    public Button createButton(int buttonId, LayoutInflater inflater, final SMNotificationButton logicalButton, final BaseMessage baseMessage, final DialogFragment fragment) {

        // Create the button view
        Button physicalButton = (Button) inflater.inflate(buttonId, null);
        // The view id is the hash of the string id, so two buttons with the same logical id get
        // the same view id.
        physicalButton.setId(logicalButton.id.hashCode());
        physicalButton.setText(logicalButton.label);
        // The action runs before the dialog is dismissed; with a null fragment the button stays on
        // screen.
        physicalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                onButtonClick(logicalButton, baseMessage);

                if (fragment != null)
                    fragment.dismiss();

            }
        });

        return physicalButton;
    }

    /**
     * Calculate the maximum possible width allowed for any button in the bar
     * and the width actually needed by the widest button.
     */
    public float[] getButtonMaxWidths(int buttonId, LayoutInflater inflater, float maxWidth, SMNotificationButton[] logicalButtons, int buttonContainerStyleId, int buttonStyleId) {
        StyleHelper styleHelper = getStyleHelper();
        // This button is never shown; it is inflated only so labels are measured with the text
        // paint of the layout the real buttons use.
        Button testButton = (Button) inflater.inflate(buttonId, null);
        TextPaint textPaint = testButton.getPaint();
        float labelWidth = 0;
        float maxLabelWidth  = 0;
        float maxButtonWidth = 0;

        // Extract the user defined paddings and margin in case they are defined
        int paddingButtonContainer = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.padding, buttonContainerStyleId, 0);
        int paddingLeftButtonContainer = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingLeft, buttonContainerStyleId, 0);
        int paddingRightButtonContainer = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingRight, buttonContainerStyleId, 0);
        int marginButtonContainer = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_margin, buttonContainerStyleId, 0);
        int marginLeftButtonContainer = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginLeft, buttonContainerStyleId, 0);
        int marginRightButtonContainer = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginRight, buttonContainerStyleId, 0);
        int paddingButton = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.padding, buttonStyleId, 0);
        int paddingLeftButton = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingLeft, buttonStyleId, 0);
        int paddingRightButton = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingRight, buttonStyleId, 0);
        int marginButton = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_margin, buttonStyleId, 0);
        int marginLeftButton = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginLeft, buttonStyleId, 0);
        int marginRightButton = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginRight, buttonStyleId, 0);

        float[] buttonMaxWidths = new float[2];

        // Substract all the user defined paddings and margin from the maximum possible button width
        buttonMaxWidths[BUTTON_POSSIBLE_MAX_WIDTH] = maxWidth;
        // A positive uniform margin counts on both sides, otherwise left plus right is used; for
        // example maxWidth 1000 with left margin 10, right margin 20 and padding 16 gives 1000 -
        // 30 - 32 = 938.
        buttonMaxWidths[BUTTON_POSSIBLE_MAX_WIDTH] -= (marginButtonContainer > 0) ? marginButtonContainer * 2 : marginLeftButtonContainer + marginRightButtonContainer;
        buttonMaxWidths[BUTTON_POSSIBLE_MAX_WIDTH] -= (paddingButtonContainer > 0) ? paddingButtonContainer * 2 : paddingLeftButtonContainer + paddingRightButtonContainer;
        // The remaining width is halved, so in the example above each button may be at most 469
        // wide.
        buttonMaxWidths[BUTTON_POSSIBLE_MAX_WIDTH] = buttonMaxWidths[BUTTON_POSSIBLE_MAX_WIDTH] / 2.0F;

            // Each label's width is measured with the button's paint plus a fixed 35; with an
            // empty button array maxLabelWidth stays 0.
            for (int i = 0; i < logicalButtons.length;i++) {
            labelWidth = textPaint.measureText(logicalButtons[i].label) + 35;
            if (labelWidth > maxLabelWidth)
                maxLabelWidth = labelWidth;
        }

        // Add padding and margin to the maximum label width
        maxButtonWidth = maxLabelWidth;

        // Same uniform-or-sides rule as for the container: a label measuring 200 becomes 235,
        // padding 8 adds 16 for 251, and margins of 4 and 4 give 259.
        maxButtonWidth += paddingButton > 0 ? paddingButton * 2 : paddingLeftButton + paddingRightButton;
        maxButtonWidth += marginButton > 0 ? marginButton * 2 : marginLeftButton + marginRightButton;

        buttonMaxWidths[BUTTON_ACTUAL_MAX_WIDTH] = maxButtonWidth;

        return buttonMaxWidths;
    }

    public void onButtonClick(SMNotificationButton logicalButton, BaseMessage baseMessage) {

        // A new manager is built for each click.
        WebServiceManager wsManager = this.getWebServiceManager();
        DeviceManager deviceMngr = this.getDeviceManager();

        // A button whose id is "#" sends no click event, but its action and the final broadcast
        // still run.
        if(!logicalButton.id.equals("#")) {
            SMEventButtonClick eventButtonClick = this.getSMEventButtonClick(
                    logicalButton.id,
                    logicalButton.label,
                    baseMessage.id,
                    baseMessage.logicalType,
                    baseMessage.data,
                    logicalButton.data);

            wsManager.sendEvent(eventButtonClick);
        }

        switch(logicalButton.action) {
            case ButtonFactory.BUTTON_ACTION_PHONE:
                deviceMngr.executePhoneCall(logicalButton.value);
                break;

            case ButtonFactory.BUTTON_ACTION_SMS:
                deviceMngr.openSMS(logicalButton.value);
                break;

            case ButtonFactory.BUTTON_ACTION_EMAIL:
                deviceMngr.openEmail(logicalButton.value);
                break;

            case ButtonFactory.BUTTON_ACTION_BROWSER:
            // Deep links go through the same browser call as web links, using the button value as
            // the target.
            case ButtonFactory.BUTTON_ACTION_DEEP_LINK:
                deviceMngr.openBrowser(logicalButton.value);
                break;

            case ButtonFactory.BUTTON_ACTION_APP:
                deviceMngr.openApp(logicalButton.value);
                break;

            case BUTTON_ACTION_PASSBOOK:
                deviceMngr.openPassbook(logicalButton.value);
                break;

            case ButtonFactory.BUTTON_ACTION_OPEN_STORE:
                // A null or empty value falls back to this app's own package name.
                String packageName = logicalButton.value != null && !logicalButton.value.equals("") ? logicalButton.value : this.context.getPackageName();

                deviceMngr.openStore(packageName);
                break;

            case ButtonFactory.BUTTON_ACTION_EVENT:
                // The button value is used as the broadcast action, and the same string is posted
                // to the event LiveData.
                Intent intent = new Intent(logicalButton.value);
                SMLog.i("SM_SDK", "Sending broadcast " + logicalButton.value);
                SMLocalBroadcastManager.sendBroadcast(this.context, intent);
                // postValue lets the update be made from any thread; observers get it on the main
                // thread.
                this.getSMManager().getObserverManager().getEventLiveData().postValue(logicalButton.value);
                break;

            case ButtonFactory.BUTTON_ACTION_RETURN_TEXT:
            case ButtonFactory.BUTTON_ACTION_RETURN_PICTURE:
            case ButtonFactory.BUTTON_ACTION_RETURN_TEXTPICTURE:

                // Only notification messages open the response activity; for other message types
                // these actions do nothing.
                if(baseMessage instanceof NotificationMessage) {
                    // Start response activity
                    Intent responseActivityIntent = new Intent(context, SMResponseActivity.class);
                    responseActivityIntent.putExtra("Notification", (NotificationMessage) baseMessage);
                    // The response activity gets both the whole message and the id of the button
                    // that was pressed.
                    responseActivityIntent.putExtra("NotificationButtonID", logicalButton.id);
                    context.startActivity(responseActivityIntent);
                }
                break;
        }

        // Warn the application about which button has been clicked
        Intent intent = new Intent("SMEventButtonClicked");
        intent.putExtra("SMDataButton", logicalButton);
        SMLog.i("SM_SDK", "Sending broadcast SMEventButtonClicked");
        SMLocalBroadcastManager.sendBroadcast(this.context, intent);
        // Observers get the same button object that the broadcast carries as an extra.
        this.getSMManager().getObserverManager().getClickedButtonLiveData().postValue(logicalButton);
    }
}
