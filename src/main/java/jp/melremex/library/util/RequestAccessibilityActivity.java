/*
 * Explains why accessibility access is needed and sends the user to the system accessibility
 * settings. The three texts and the image are replaced only when the starting intent carries a
 * non-zero resource id for them; otherwise the layout's own content stays.
 */
package jp.melremex.library.util;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.IdRes;
import app.res.LayoutRes;

import androidx.appcompat.app.AppCompatActivity;

public class RequestAccessibilityActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_request_accessibility);

        if(getIntent()!=null && getIntent().getExtras()!=null){
            Bundle bundle = getIntent().getExtras();
            // getInt yields 0 for a missing key, so 0 also means "not given".
            int textResId1 = bundle.getInt("INTENT_EXTRA_TEXT1");
            if(textResId1!=0) {
                ((TextView)findViewById(IdRes.textView1)).setText(textResId1);
            }
            int textResId2 = bundle.getInt("INTENT_EXTRA_TEXT2");
            if(textResId2!=0) {
                ((TextView)findViewById(IdRes.textView2)).setText(textResId2);
            }
            int textResId3 = bundle.getInt("INTENT_EXTRA_TEXT3");
            if(textResId3!=0) {
                ((TextView)findViewById(IdRes.textView3)).setText(textResId3);
            }
            int imageResId = bundle.getInt("INTENT_EXTRA_IMAGE");
            if(imageResId!=0) {
                ((ImageView)findViewById(IdRes.imageView)).setImageResource(imageResId);
            }
        }
    }

    public void onClickOKButton(View v){
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // Settings opens as a new task and this screen finishes at once, so it doesn't stay in the
        // back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void onClickCancelButton(View v){
        finish();
    }
}
