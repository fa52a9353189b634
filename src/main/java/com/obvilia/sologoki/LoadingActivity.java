/*
 * Shows the loading layout, then after two seconds starts Goki and finishes itself, so Back does
 * not return to the loading screen.
 */
package com.obvilia.sologoki;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        Timer timer = new Timer();   
        // Runs once on the Timer's background thread, not the main thread, and starts Goki and
        // finishes from there, then cancels the Timer so that its thread ends.
        TimerTask task = new TimerTask(){   
            public void run() {  
                Log.d("LoadingActivity", "startActivity(new Intent(LoadingActivity.this, MainActivity.class));");
                startActivity(new Intent(LoadingActivity.this, Goki.class));  
                LoadingActivity.this.finish();  
                timer.cancel();
            }   
        };  
        timer.schedule(task, 2000);
    }
}
