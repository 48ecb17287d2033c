/*
 * A cancelable two-button dialog built on AlertDialog. Each show() inflates a fresh layout into
 * the dialog window. The confirm button dismisses the dialog and then calls the listener given to
 * setConfirmListener, while the cancel button only dismisses it.
 */
package com.dorrivio.android.airscaleu.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorrivio.android.airscaleu.R;

public class EmsExitTipDialog {
    private AlertDialog dialog;
    private Context mContext;

    public EmsExitTipDialog(Context context) {
        this.mContext = context;
        dialog = new AlertDialog.Builder(context, R.style.CommonDialogTheme).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }

    private View.OnClickListener confirmListener;

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void show() {
        dialog.show();

        // The content is inflated and installed after dialog.show(), so this layout replaces the
        // window content the AlertDialog set up while showing.
        View root = LayoutInflater.from(mContext).inflate(R.layout.ems_exit_tip_dialog, null);
        dialog.getWindow().setContentView(root);

        root.findViewById(R.id.confirm_button).setOnClickListener((View view) -> {
            // The dialog is dismissed before the listener runs, so the callback sees it already
            // closing.
            dismiss();

            if (confirmListener != null) {
                confirmListener.onClick(view);
            }
        });

        root.findViewById(R.id.cancel_button).setOnClickListener((View view) -> {
            dismiss();
        });
    }

    public void dismiss() {
        if (dialog == null) return;
        dialog.dismiss();
    }
}
