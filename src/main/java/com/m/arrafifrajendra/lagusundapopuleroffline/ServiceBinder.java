/*
 * Keeps a final reference to the service given at construction and returns it unchanged from
 * getService.
 */
package com.m.arrafifrajendra.lagusundapopuleroffline;

import android.os.Binder;

/**
 * Hands the bound service to a caller in the same process.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public final T getService() {
		return this.service;
	}
}
