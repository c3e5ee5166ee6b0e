/*
 * Base activity that creates shared helpers (message dialog, device checks, caller, preferences,
 * session) in onCreate for subclasses to use. The progress dialog is opened and closed only by
 * posting messages to commonHandler. The handler is created with the activity, so it runs those
 * dialog calls on the activity's main thread, and subclasses can request them from any thread.
 * Messages are handled in the order they are sent, so an open followed by a close takes effect in
 * that order.
 */
package com.ixnodex.platform.shalou;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.CustomMessageDialog;
import com.ixnodex.platform.shalou.custom.CustomProgressDialog;
import com.ixnodex.platform.shalou.sl.Caller;
import com.ixnodex.platform.shalou.sl.Session;

public class CommonActivity extends AppCompatActivity {

    // Define CommonMessageType
    private enum CommonMessageType {

        // OPEN_PROGRESS_DIALOG
        OPEN_PROGRESS_DIALOG,

        // CLOSE_PROGRESS_DIALOG
        CLOSE_PROGRESS_DIALOG
    }

    // CustomProgressDialog
    private CustomProgressDialog customProgressDialog;

    /**
     * The protected helpers are null until this class's onCreate has run, so subclasses must call
     * super.onCreate before using them.
     */
    protected CustomMessageDialog customMessageDialog;

    protected MyDevice myDevice;

    protected Caller caller;

    protected MySharedPreferences sharedPreferences;

    protected Session session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initial
        customProgressDialog = new CustomProgressDialog(this);
        customMessageDialog = new CustomMessageDialog(this);
        myDevice = new MyDevice(this);
        caller = new Caller(this);
        sharedPreferences = new MySharedPreferences(this);
        session = new Session(this);
    }

    /**
     * msg.what holds a CommonMessageType ordinal, and arg1 holds the message id passed to
     * openProgressDialog. Any other what value is ignored.
     */
    private Handler commonHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Check OPEN_PROGRESS_DIALOG
            if (CommonMessageType.OPEN_PROGRESS_DIALOG.ordinal() == msg.what) {

                // Open customProgressDialog
                customProgressDialog.openProgressDialog(msg.arg1);
            }
            // Check CLOSE_PROGRESS_DIALOG
            else if (CommonMessageType.CLOSE_PROGRESS_DIALOG.ordinal() == msg.what) {

                // Close customProgressDialog
                customProgressDialog.closeProgressDialog();
            }
        }
    };

    /**
     * Close progress dialog
     */
    protected void closeProgressDialog() {

        // Message
        Message message = new Message();

        // Message what
        message.what = CommonMessageType.CLOSE_PROGRESS_DIALOG.ordinal();

        // Send message
        commonHandler.sendMessage(message);
    }

    /**
     * Open the progress dialog showing the given message
     *
     * @param messageId
     */
    protected void openProgressDialog(int messageId) {

        // Message
        Message message = new Message();

        // Message what
        message.what = CommonMessageType.OPEN_PROGRESS_DIALOG.ordinal();

        // Message arg1
        message.arg1 = messageId;

        // Send message
        commonHandler.sendMessage(message);
    }
}
