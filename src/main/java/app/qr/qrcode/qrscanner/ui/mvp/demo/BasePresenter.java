/*
 * Base presenter that holds its view only through a WeakReference, so the view can still be
 * collected. attachView must run before runOnView, which hands the action to the view only while
 * it is still reachable.
 */
package app.qr.qrcode.qrscanner.ui.mvp.demo;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<V> implements MainContract.Presenter {
    private WeakReference<V> view;

    public void attachView(V view) {
        this.view = new WeakReference<>(view);
    }

    void runOnView(ViewState<V> viewState) {
        V v = view.get();
        if (v != null) {
            viewState.execute(v);
        }
    }

    protected interface ViewState<View> {
        void execute(View view);
    }
}
