/*
 * Shows the finished screen from layout_done; SpeedUpActivity starts it once its work ends.
 */
package com.solsarel.app;

import android.app.Activity;
import android.os.Bundle;

public class DoneActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_done);
    }
}
