/*
 * Shows a notification screen with its own layout and menu; the theme is applied before
 * super.onCreate so the created window uses it.
 */
package com.melvarel.sdk;

import android.os.Bundle;
import android.view.Menu;

public class SMNotificationActivity extends SMBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.Theme_SMTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        return true;
    }
}
