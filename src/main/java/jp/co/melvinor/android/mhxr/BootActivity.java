package jp.co.melvinor.android.mhxr;

import android.content.Intent;

public class BootActivity extends MTFPActivity{
	static final String LIBRARY_NAME = "libMHS.so";
	
	public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Let the billing helper consume the result first; pass it on only if it did not
        boolean remainHandle = true;
        
        if( MTFPInAppBilling.mInstance != null){
            // A true return means billing consumed the result.
            remainHandle = !MTFPInAppBilling.mInstance.onActivityResult( requestCode, resultCode, data );
        }
	
		if (remainHandle) {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
	
	public BootActivity() {
		super(LIBRARY_NAME);
		setClientFlags(1);
	}

	static{
		// Loaded once when the class loads, before any instance is built.
		System.loadLibrary("AndroidMHSBoot");
	}

}
