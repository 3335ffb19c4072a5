package com.solvador.nativeapi.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;

/**
 * Base of the lifecycle listeners: every hook returns true, and the handler gives the application
 * context through setContext right after creating the plugin.
 */
public abstract class MXPAppContextPlugin implements MXPAppContextPluginIF {

	/**
	 * The context is null until setContext runs, which is after construction, so constructors
	 * cannot use it.
	 */
	protected Context context;

	/**
	 * The method must stay public and take exactly Context, because the handler finds it with
	 * getMethod("setContext", Context.class).
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Each default returns true, so a subclass overrides only the hooks it needs and never stops
	 * the others by accident.
	 */
	@Override
	public boolean onApplicationCreate(Application application) {
		return true;
	}

	@Override
	public boolean onConfigurationChange(Application application, Configuration config) {
		return true;
	}

	@Override
	public boolean onMemoryLow(Application application) {
		return true;
	}

	@Override
	public boolean onAppCreate(MXPBaseActivity activity, Bundle savedInstanceState) {
		return true;
	}

	@Override
	public boolean onAppBackground(MXPBaseActivity activity) {
		return true;
	}

	@Override
	public boolean onAppForeground(MXPBaseActivity activity) {
		return true;
	}

	@Override
	public boolean onAppDestroy(MXPBaseActivity activity) {
		return true;
	}

	@Override
	public boolean onAppIntent(MXPBaseActivity activity, Intent intent) {
		return true;
	}

	@Override
	public boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent intent) {
		return true;
	}

	@Override
	public boolean onAppOrientationChange(MXPBaseActivity activity, Configuration config) {
		return true;
	}
}
