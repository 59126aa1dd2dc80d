/*
 * Base screen for showing one in-app message taken from the "Notification" intent extra. The
 * onCreate overload with a layout applies the SDK theme, runs the framework onCreate, sets the
 * layout, titles the screen from the message and resolves the text and disabled colours from the
 * theme. Subclasses pass their own menu resource to onCreateOptionsMenu, which adds one item per
 * message button with the button's index as the item id; executeButtonAction turns that id back
 * into the button and hands it to a ButtonFactory. onStop announces the dismissal through a local
 * broadcast and the dismissed-message LiveData.
 */
package com.melvarel.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

class MainActivity extends SMBaseActivity {

	int primaryTextColor;
	int disabledColor;

	Menu actionBarMenu;
	InternalInAppMessage message;

	/**
	 * The theme has to be set before superOnCreate so the framework builds the window with it;
	 * initColors then resolves against that theme.
	 */
	void onCreate(Bundle savedInstanceState, int layout){

		this.setTheme(R.style.Theme_SMTheme);
		superOnCreate(savedInstanceState);
		setContentView(layout);

		initView();
		initColors();
	}


     void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	void initView(){
		ActionBar actionBar = getSupportActionBar();

		// Null when the activity is started without the extra; the title, the menu and
		// executeButtonAction all check for this.
		message = (InternalInAppMessage)getIntent().getSerializableExtra("Notification");
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		if(message != null){
			setTitle(message.title);
		}
	}

	void initColors(){
		TypedValue typedValue = getTypedValue(android.R.attr.textColorPrimary);

		// A resourceId of 0 means the attribute resolved to a literal colour held in data;
		// otherwise the colour is looked up by id, using the theme-aware overload from API 23
		// upwards (anything above LOLLIPOP_MR1, which is 22).
		if(typedValue.resourceId == 0){
			primaryTextColor = typedValue.data;
		}
		else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			primaryTextColor = this.getResources().getColor(typedValue.resourceId, this.getTheme());
		}
		else{
			primaryTextColor = this.getResources().getColor(typedValue.resourceId);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			disabledColor = this.getResources().getColor(R.color.sm_disabled, this.getTheme());
		}
		else{
			disabledColor = this.getResources().getColor(R.color.sm_disabled);
		}
	}

	TypedValue getTypedValue(int id){
		TypedValue typedValue = new TypedValue();
		this.getTheme().resolveAttribute(id, typedValue, true);

		return typedValue;
	}


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        superOnConfigurationChanged(newConfig);
    }

    void superOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onStop(){
		// Runs on every stop, including when the screen only goes to the background, and signals
		// before super.onStop.
		Intent intent = new Intent("SMEventWillDismissNotification");
		SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");

		SMLocalBroadcastManager.sendBroadcast(this, intent);
        SMManager.getInstance().getObserverManager().getMessageDismissedLiveData().postValue(null);
        super.onStop();
	}

    boolean superOnOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Item id and order are both the button's index, so a click on item 2 lets executeButtonAction
	 * read message.buttons[2] directly; returning true lets the menu be shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu, int menuID) {

		if(menu != null)
			getMenuInflater().inflate(menuID, menu);

		if(message != null && menu != null){
			if(message.buttons != null){
				for(int i = 0; i < message.buttons.length; i++){
					menu.add(Menu.NONE, i, i, message.buttons[i].label);
				}
			}
		}

		actionBarMenu = menu;

		return true;
	}

	/**
	 * id must be a valid index into message.buttons, as assigned to the menu items in
	 * onCreateOptionsMenu.
	 */
	void executeButtonAction(int id){
		if(message != null){
			SMNotificationButton button = message.buttons[id];
			ButtonFactory factory = getButtonFactory();
			factory.onButtonClick(button, message);
		}
	}

	ButtonFactory getButtonFactory(){

		return new ButtonFactory(this);
	}
}
