/*
 * Stand-in for the old AdMob SDK's banner size (see AdView).
 */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
