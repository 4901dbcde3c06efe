/*
 * Declares one custom permission name as a string constant.
 */
package com.cytenia.drivingapp;

public final class Manifest
{
	public final static class permission {
		// declares permission name here
		public static final String PAYMENT_BROADCAST_PERMISSION = "com.your.domain.PAYMENT_BROADCAST_PERMISSION";
	}
}
