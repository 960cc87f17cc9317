package pl.meldabex.wu.data.entities;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Watches the given layout and reports when the soft keyboard comes up over it or goes away:
 * the keyboard shrinks the window's visible frame below the layout's root.
 */
public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface SoftKeyboardChanged {
		void onSoftKeyboardHide();
		void onSoftKeyboardShow();
	}

	private final ViewGroup mLayout;
	private final InputMethodManager mInputManager;
	private SoftKeyboardChanged mCallback;
	private boolean mShown;

	public SoftKeyboard(ViewGroup layout, InputMethodManager inputManager) {
		mLayout = layout;
		mInputManager = inputManager;
		layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
		mCallback = callback;
	}

	@Override
	public void onGlobalLayout() {
		View root = mLayout.getRootView();
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		// A frame shorter than the root by more than a quarter is taken as the keyboard, not
		// the status or navigation bars.
		boolean shown = mInputManager.isActive() && root.getHeight() - visible.height() > root.getHeight() / 4;
		if (shown != mShown && mCallback != null) {
			mShown = shown;
			if (shown)
				mCallback.onSoftKeyboardShow();
			else
				mCallback.onSoftKeyboardHide();
		}
	}
}
