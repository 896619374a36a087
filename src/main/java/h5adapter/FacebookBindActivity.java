/*
 * Shows a screen with a single Facebook login button. Tapping it starts the login through
 * FacebookLoginManager and closes this screen.
 */
package h5adapter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tormerio.app.framework.activity.BaseActivity;
import com.spear.jewelbreaker.R;

public class FacebookBindActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_bind_activity);
        ImageView loginButton = findViewById(R.id.facebook_login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish runs right after the login starts, so this activity neither waits for nor
                // sees the login outcome.
                FacebookLoginManager.getInstance().login();
                FacebookBindActivity.this.finish();
            }
        });
    }
}
