/*
 * Stand-in for the old AdMob SDK's ad request (see AdView).
 */
package com.google.ads;

public class AdRequest {
}
