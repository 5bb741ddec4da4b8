/*
 * Stand-in for the ads SDK's ad request, which no registry serves. It carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
