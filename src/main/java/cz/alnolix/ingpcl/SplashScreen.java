package cz.alnolix.ingpcl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cz.alnolix.mposservice.R;

/**
 * The launcher: shows the splash screen for a moment and hands on to the login.
 */
public class SplashScreen extends Activity {

	private static final int SPLASH_TIME_MS = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashScreen.this, LoginActivity.class));
				finish();
			}
		}, SPLASH_TIME_MS);
	}
}
