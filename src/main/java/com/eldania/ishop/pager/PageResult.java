/*
 * Receives a page's setResult with its request code, result code and data.
 */
package com.eldania.ishop.pager;

import android.os.Bundle;

public interface PageResult {

	void onPagementResult(int requstCode, int resultCode, Bundle bundle);
	
	
}
