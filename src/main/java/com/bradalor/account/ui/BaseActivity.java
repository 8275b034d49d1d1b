package com.bradalor.account.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.bradalor.hmcttheme5.HmctToolbar;
import com.bradalor.hmcttheme5.R;

/**
 * Base of the account screens. Each screen calls one of the toolbar setups right after
 * setContentView; the kit's {@link HmctToolbar} wraps the content view with its toolbar, on the
 * kit's bar background.
 */
public class BaseActivity extends AppCompatActivity {

    /** Toolbar with a title and no back button. */
    protected void setupToolbar(String title) {
        new HmctToolbar(this).setNormalMode(this, getDrawable(R.drawable.title_bg), title);
    }

    /** Toolbar with a back button that finishes this screen; the title may be empty. */
    protected void setupToolbarWithBack(String title) {
        new HmctToolbar(this).setNormalModeWithBack(this, getDrawable(R.drawable.title_bg), title);
    }
}
