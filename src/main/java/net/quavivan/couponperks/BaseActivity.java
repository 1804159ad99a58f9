/*
 * Each subclass supplies its layout ID. The most recently created activity is kept in a static
 * field that getSharedInstance returns.
 */
package net.quavivan.couponperks;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity
{
	protected static BaseActivity sharedInstance;

	public static BaseActivity getSharedInstance()
	{
		return sharedInstance;
	}

	protected abstract int getLayoutID();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		sharedInstance = this;
		setContentView(getLayoutID());
	}
}
