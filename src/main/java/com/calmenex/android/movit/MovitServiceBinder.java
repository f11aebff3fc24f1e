package com.calmenex.android.movit;

import android.os.Binder;

/**
 * This class for binding movit service.
 */
public class MovitServiceBinder extends Binder {

	/**
	 * The Service.
	 */
	private MovitService service = null;

	/**
	 * Default constructor.
	 * 
	 * @param service
	 *            {@link MovitService}
	 */
	public MovitServiceBinder(MovitService service) {
		// Holds the service reference that bound clients reach through getService.
		this.service = service;
	}

	/**
	 * Gets the service.
	 * 
	 * @return The service as {@link MovitService}.
	 */
	public MovitService getService() {
		return service;
	}
}
