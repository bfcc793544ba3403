/*
 * Button callbacks that BrandDialog invokes just before dismissing the dialog.
 */
package com.welvara.hotspot.ui.view;

import android.app.Dialog;

public interface MyDialogCallbackButtons {

    void onPositive(Dialog dialog);

    void onNegative(Dialog dialog);

}
