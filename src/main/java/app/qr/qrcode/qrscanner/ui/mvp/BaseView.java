/*
 * Empty marker interface for views; its type parameter is the presenter type.
 */
package app.qr.qrcode.qrscanner.ui.mvp;

public interface BaseView<T> {
}
