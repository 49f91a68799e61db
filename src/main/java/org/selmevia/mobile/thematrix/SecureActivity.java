/*
 * Tracks whether the activity counts as authenticated. The first start takes that state from the
 * launching intent, and later starts and every stop clear it. Two public bypass flags can override
 * it in isAuthed.
 */
package org.selmevia.mobile.thematrix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SecureActivity extends AppCompatActivity implements Authenticatable {

    public boolean byPassAuth = false;
    public boolean byPassForever = false;
    /**
     * Holds -1 until the first onStart completes and 0 after it, so only the first start reads the
     * intent extra.
     */
    private int once = -1;

    private boolean authed = false;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        once = -1;

    }
    @Override
    protected void onStart() {
        super.onStart();
        if(once == -1){
            Intent intent = getIntent();
            // Reads the boolean extra "auth" from the launching intent, false when absent.
            authed = intent.getBooleanExtra("auth", false);
        } else {
            // Every later start clears authed and byPassAuth. Only byPassForever keeps its value.
            onRevoke();
        }
        once = 0;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because this clears on every stop, the activity must be authenticated again after
        // leaving the screen unless a bypass flag is set.
        authed=false;
    }

    @Override
    protected  void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onAuth(){
        byPassAuth = false;
    }
    @Override
    public void onRevoke(){
        byPassAuth = false;
        authed=false;
    }

    public boolean isAuthed() {
        // True if any of the three flags is true; the non-short-circuit | evaluates all three and
        // gives the same result as ||.
        return authed | byPassAuth | byPassForever;
    }

    public void setAuthed(boolean authed){
        this.authed = authed;
        // onAuth then clears byPassAuth, so only authed and byPassForever remain in effect.
        onAuth();
    }

}
