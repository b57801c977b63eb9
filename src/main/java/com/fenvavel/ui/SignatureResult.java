/*
 * Holds one captured signature: the signer's name and date as a long, the local and remote file
 * names, and whether it belongs to an allocation.
 */
package com.fenvavel.ui;

public class SignatureResult {
	public String signerName;
	public long signerDate;
	public String localFileName;
	public String remoteFileName;
	public boolean isAllocation;
	
	public SignatureResult(String signerName, String localFileName, String remoteFileName, boolean isAllocation, long signerDate) {
		this.signerName = signerName;
		this.localFileName = localFileName;
		this.remoteFileName = remoteFileName;
		this.isAllocation = isAllocation;
		this.signerDate = signerDate;
	}
	
}
