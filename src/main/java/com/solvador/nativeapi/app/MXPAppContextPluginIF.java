package com.solvador.nativeapi.app;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;

/**
 * Application and activity lifecycle listener. Each hook returns true to let the default handling
 * and the next listener go on, false to stop them.
 */
public interface MXPAppContextPluginIF {

	/**
	 * The first three hooks take the Application and the rest take the activity. A direct
	 * implementer gets a context only if it declares a public setContext(Context).
	 */
	boolean onApplicationCreate(Application application);

	boolean onConfigurationChange(Application application, Configuration config);

	boolean onMemoryLow(Application application);

	boolean onAppCreate(MXPBaseActivity activity, Bundle savedInstanceState);

	boolean onAppBackground(MXPBaseActivity activity);

	boolean onAppForeground(MXPBaseActivity activity);

	boolean onAppDestroy(MXPBaseActivity activity);

	boolean onAppIntent(MXPBaseActivity activity, Intent intent);

	boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent intent);

	boolean onAppOrientationChange(MXPBaseActivity activity, Configuration config);
}
