/*
 * Callback that receives the finished signature's details once signing completes.
 */
package com.fenvavel.ui;

public interface SignatureListener {
	public void signatureCompleted(SignatureResult signatureResult);
}
