/*
 * Collects settings in fields through chained setters, and build() makes a fresh Dialog from them
 * each time it runs. builder() resets every field, so one instance can show several dialogs in
 * turn; isShowing and dismiss act only on the most recently built one. Colours and the icon are
 * resource ids in which 0 means "not set", which works because Android never hands out 0 as a
 * resource id. Until builder() is first called, the texts and the icon visibility are null, so a
 * build() before that shows no buttons and no icon.
 */
package com.cc.ccdtdiagapp.utilities.alertdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cc.ccdtdiagapp.R;

/**
 * The app's alert popup: a coloured title bar with an icon, a message and up to two buttons.
 * Call builder(), the setters, then build() to show it. A button with no text is hidden.
 */
public class CCDTAlertDialog {

    /**
     * Only Visible shows the icon; Gone, or a missing icon resource, hides it.
     */
    public enum Icon {Visible, Gone}

    private final Context context;
    private Dialog dialog;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private int positiveBtnColor;
    private int titleBgColor;
    private int titleIconRes;
    private Icon titleIconVisibility;
    /**
     * Set to true by builder(); false stops the back key and outside touches from closing the
     * dialog.
     */
    private boolean cancellable;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public CCDTAlertDialog(Context context) {
        this.context = context;
    }

    /** Starts a new dialog, dropping the settings of the previous one. */
    public CCDTAlertDialog builder() {
        // Dropping the reference means isShowing reports false, and dismiss does nothing, for a
        // dialog shown before this call, even if it is still on screen.
        dialog = null;
        title = "";
        message = "";
        positiveText = "";
        negativeText = "";
        positiveBtnColor = 0;
        titleBgColor = 0;
        titleIconRes = 0;
        titleIconVisibility = Icon.Gone;
        cancellable = true;
        positiveListener = null;
        negativeListener = null;
        return this;
    }

    public CCDTAlertDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CCDTAlertDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Takes a colour resource id, which build() resolves, not a colour value.
     */
    public CCDTAlertDialog setPositiveBtnBackground(int colorRes) {
        this.positiveBtnColor = colorRes;
        return this;
    }

    public CCDTAlertDialog setPositiveBtnText(String text) {
        this.positiveText = text;
        return this;
    }

    public CCDTAlertDialog setNegativeBtnText(String text) {
        this.negativeText = text;
        return this;
    }

    public CCDTAlertDialog isCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    public CCDTAlertDialog setTitlebgcolor(int colorRes) {
        this.titleBgColor = colorRes;
        return this;
    }

    public CCDTAlertDialog setTitleIcon(int drawableRes, Icon icon) {
        this.titleIconRes = drawableRes;
        this.titleIconVisibility = icon;
        return this;
    }

    public CCDTAlertDialog OnPositiveClicked(View.OnClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public CCDTAlertDialog OnNegativeClicked(View.OnClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    /** Creates and shows the dialog. A button click dismisses it, then calls that button's listener. */
    public void build() {
        // A new Dialog on each build, so changing the fields after build() does not alter a dialog
        // that is already showing.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ccdt_alert_dialog);
        dialog.setCancelable(cancellable);

        ((TextView) dialog.findViewById(R.id.alertTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.alertMessage)).setText(message);
        // 0 keeps the colour set by the layout.
        if (titleBgColor != 0) {
            dialog.findViewById(R.id.alertTitleBar).setBackgroundColor(ContextCompat.getColor(context, titleBgColor));
        }
        ImageView icon = dialog.findViewById(R.id.alertIcon);
        if (titleIconVisibility == Icon.Visible && titleIconRes != 0) {
            icon.setImageResource(titleIconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        Button positive = dialog.findViewById(R.id.alertPositive);
        if (positiveBtnColor != 0) {
            positive.setBackgroundColor(ContextCompat.getColor(context, positiveBtnColor));
        }
        // Both buttons share the same setup, but only the positive one can be recoloured.
        setUpButton(dialog, positive, positiveText, positiveListener);
        setUpButton(dialog, dialog.findViewById(R.id.alertNegative), negativeText, negativeListener);

        dialog.show();
    }

    private static void setUpButton(Dialog shown, Button button, String text, View.OnClickListener listener) {
        // Null or empty text hides the button, so a dialog with no button texts can only be closed
        // by cancelling it, and only if it is cancellable.
        if (text == null || text.isEmpty()) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            // The captured dialog is the one built in this call, so a click always closes its own
            // dialog, even after this instance has built another.
            shown.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }

    public boolean isShowing() {
        // False before the first build and after builder() has cleared the reference.
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
