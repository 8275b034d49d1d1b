/*
 * Base activity that acts as an alert: it builds a controller bound to its own window and places
 * that window at the bottom centre. Subclasses fill mAlertParams and then call setupAlert, which
 * applies the params and installs the content. Key events go to the controller first, and closing
 * the alert finishes the activity with an exit animation chosen by the controller's dialog style.
 */
package com.bradalor.hmcttheme5;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;

public abstract class HmctAlertActivity extends Activity implements DialogInterface {


    /**
     * alert 控制器
     */
    protected HmctAlertController mAlert;

    /**
     * 构建alert的参数
     */
    protected HmctAlertController.AlertParams mAlertParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This activity is passed both as context and as the DialogInterface, so cancel or dismiss
        // from the alert ends the activity.
        mAlert = new HmctAlertController(this, this, getWindow());
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // Subclasses must populate these params after this point and before calling setupAlert.
        mAlertParams = new HmctAlertController.AlertParams(this);

    }

    @Override
    public void cancel() {
        finish();
    }

    @Override
    public void dismiss() {
        // Skips the call when the activity is already finishing, so a repeated dismiss does not
        // finish it twice.
        if (!isFinishing()) {
            finish();
        }

    }

    /**
     * 设置Alert参数
     */
    protected void setupAlert() {

        mAlertParams.apply(mAlert);
        mAlert.installContent();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only keys the controller does not consume reach the default Activity handling, such as
        // Back closing the activity.
        if (mAlert.onKeyDown(keyCode, event)) {

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mAlert.onKeyUp(keyCode, event)) {

            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // mAlert is null if finish runs before onCreate assigns it; a centre dialog closes with no
        // transition, any other plays the exit animation.
        if (mAlert!=null && mAlert.isCenterDialog()) {
            overridePendingTransition(0, 0);
        }else {
            overridePendingTransition(0, R.anim.vision_dialog_exit);
        }

    }

}
