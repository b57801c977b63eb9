/*
 * Handler that holds its target only through a weak reference, passing each message plus target to
 * the subclass and dropping messages once the target is collected.
 */
package com.fenvavel.bt;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {	
	private final WeakReference<T> weakRef;

	public WeakHandler(T t) {
		weakRef = new WeakReference<T>(t);
	}
	
	public abstract void handleMessage(Message msg, T root);

	@Override
	public final void handleMessage(Message msg) {
		T root = weakRef.get();
		if (root != null) {
			handleMessage(msg, root);
		}
	}
}
