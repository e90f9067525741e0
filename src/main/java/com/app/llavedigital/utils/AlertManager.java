/*
 * Builds each alert from layout_alert in a new Dialog, tinted and labelled by its AlertType;
 * showAlert shows only the positive button, showConfirmWithLayout also shows the negative one.
 * Before showing, any dialog still held is dismissed. Either button dismisses the dialog before
 * running its action, so an action that opens a new alert is not closed by the old one.
 */
package com.app.llavedigital.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.llavedigital.R;

/** Shows one alert at a time on layout_alert: a new one replaces the one shown. */
public class AlertManager {

    public enum AlertType {
        ERROR("Error", R.color.alert_error),
        WARNING("Aviso", R.color.alert_warning),
        ARDUINO("Arduino", R.color.alert_arduino);

        /**
         * Shown in tvAlertType above the title.
         */
        private final String label;
        private final int colorRes;

        AlertType(String label, int colorRes) {
            this.label = label;
            this.colorRes = colorRes;
        }
    }

    private final Activity activity;
    /**
     * The single dialog this manager holds; null once hidden.
     */
    private Dialog dialog;

    public AlertManager(Activity activity) {
        this.activity = activity;
    }

    public void showAlert(String title, String message, AlertType type) {
        show(title, message, type, null, null, false);
    }

    /** ACEPTAR runs onConfirm, CANCELAR runs onCancel; either may be null. */
    public void showConfirmWithLayout(String title, String message, Runnable onConfirm, Runnable onCancel) {
        show(title, message, AlertType.WARNING, onConfirm, onCancel, true);
    }

    public void hideAlert() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was no longer showing, so a stale reference is not kept.
        dialog = null;
    }

    private void show(String title, String message, AlertType type, Runnable onConfirm, Runnable onCancel,
                      boolean withCancel) {
        // Nothing is shown while the activity is finishing; the call is simply dropped.
        if (activity.isFinishing()) {
            return;
        }
        hideAlert();
        // Inflated with no parent, since the Dialog gives the view its own window.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_alert, null);
        view.findViewById(R.id.alertCard).setBackgroundColor(ContextCompat.getColor(activity, type.colorRes));
        ((TextView) view.findViewById(R.id.tvAlertType)).setText(type.label);
        ((TextView) view.findViewById(R.id.tvAlertTitle)).setText(title);
        ((TextView) view.findViewById(R.id.tvAlertMessage)).setText(message);
        Button btnPositive = view.findViewById(R.id.btnPositive);
        Button btnNegative = view.findViewById(R.id.btnNegative);
        btnNegative.setVisibility(withCancel ? View.VISIBLE : View.GONE);
        // The positive button shows in both modes; from showAlert its action is null, so it only
        // closes.
        btnPositive.setOnClickListener(v -> close(onConfirm));
        btnNegative.setOnClickListener(v -> close(onCancel));
        dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.show();
    }

    private void close(Runnable action) {
        hideAlert();
        if (action != null) {
            action.run();
        }
    }
}
