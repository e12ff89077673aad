/*
 * Makes this Activity a thin shell: all screen behaviour lives in an AdActivityImplementation,
 * created in onCreate, and every override passes its call on to it.
 */
package com.lorvirex.common.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorvirex.WebViewActivity;

/**
 * The campaign screen: hosts a WebViewActivity for the intent's "WEB_VIEW_WINDOWKEY" and forwards
 * every lifecycle call to it; back (also the title bar's) leaves the screen.
 */
public class MWActivity extends Activity {

    /**
     * The lifecycle calls the shell forwards; an implementation receives them in the order the
     * platform delivers them to the activity.
     */
    public interface AdActivityImplementation {
        void onCreate();

        void onRestart();

        void onBackPressed();

        void onPause();

        void onResume();

        void onNewIntent(Intent intent);

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onDestroy();
    }

    private AdActivityImplementation impl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // impl is set only here, so it exists after onCreate and every later override can call it
        // without a null check.
        impl = new WebViewActivity(this);
        impl.onCreate();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        impl.onRestart();
    }

    @Override
    public void onBackPressed() {
        // The implementation sees back first, since super.onBackPressed finishes the activity.
        impl.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        impl.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        impl.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        impl.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        impl.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Teardown reverses the usual order: the implementation is released before super.onDestroy
        // runs.
        impl.onDestroy();
        super.onDestroy();
    }
}
