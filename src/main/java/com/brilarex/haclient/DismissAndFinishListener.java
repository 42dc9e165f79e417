/*
 * Dialog button handler that dismisses the dialog and then finishes the Main activity it was
 * given.
 */
package com.brilarex.haclient;

import android.content.DialogInterface;

class DismissAndFinishListener implements
DialogInterface.OnClickListener {

final Main activity;

DismissAndFinishListener(Main activity) {
this.activity = activity;
}

public void onClick(DialogInterface dialog, int i) {
dialog.dismiss();
activity.finish();
}

}
