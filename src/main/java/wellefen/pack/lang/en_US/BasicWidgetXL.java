/*
 * Tells BaseWidget which basic_widget_xl layout to use, the status one when statusNotif is true.
 */
package wellefen.pack.lang.en_US;

public final class BasicWidgetXL extends BaseWidget {
    @Override
    final protected int getLayoutResId(boolean statusNotif) {
        return statusNotif ? R.layout.basic_widget_xl_status : R.layout.basic_widget_xl;
    }
}
