/*
 * Shows the splash layout and forwards at once to ConnectionPage, finishing itself so it leaves no
 * back-stack entry.
 */
package com.zenrimex.vipportable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class SplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		FrameLayout layout=(FrameLayout) findViewById(R.id.splashcontainer);
		jump();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Returning true consumes the key, so Back cannot close the splash; other keys get default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) 
		{ 
			return true;
		} 
		else 
		{
			return super.onKeyDown(keyCode, event);
		} 
	}
	
	private void jump()
	{
		startActivity(new Intent(SplashActivity.this, ConnectionPage.class));
		finish();
	}
	

}
