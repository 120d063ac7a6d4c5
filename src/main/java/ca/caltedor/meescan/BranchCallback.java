/*
 * Reports whether the device is at a branch, and which one.
 */
package ca.caltedor.meescan;

interface BranchCallback {
	void onBranchResult(Boolean inLibrary, String branchCode);
}
