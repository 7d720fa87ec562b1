/*
 * Shows the introduction layout and closes it on the first click on its root view or on any key
 * press.
 */
package tv.obvatec.bambimediaplayer.guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import tv.obvatec.bambimediaplayer.R;

/**
 * The introduction shown on the first start; any key or a click closes it.
 */
public class AppIntoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intro);
        findViewById(R.id.app_intro_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, back and D-pad keys included, finishes the screen and is reported as handled.
        finish();
        return true;
    }
}
