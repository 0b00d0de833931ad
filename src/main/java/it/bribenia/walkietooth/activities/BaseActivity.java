/*
 * Tints the status bar with the app's blue colour on KitKat and later, so every activity that
 * extends this class gets the tint as soon as it is created. Older releases are left unchanged.
 */
package it.bribenia.walkietooth.activities;

import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import it.bribenia.walkietooth.R;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int colorId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The getColor overload that takes a theme exists only from API 23 (M). Older releases
            // fall back to the single-argument form.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                colorId = getResources().getColor(R.color.blue, null);
            }else{
                colorId = getResources().getColor(R.color.blue);
            }
            // The translucent-status flag must be set before tinting, so the window draws under
            // the status bar and SystemBarTintManager's coloured view shows there.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(colorId);
        }
    }
}
