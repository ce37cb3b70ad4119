/*
 * Listener notified when a dialog or popup is shown or dismissed.
 */
package zhl.common.base;

public interface VisibilityCallback {
    void onDismiss();
    void onShow();
}
