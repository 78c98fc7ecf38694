/*
 * Abstract BaseActivity subclass whose onCreate adds nothing to the base behaviour.
 */
package com.solnolia.droid.activity;

import android.os.Bundle;

public abstract class SimpleActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
