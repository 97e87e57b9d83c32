// Stand-in for Google Play services (com.google.android.gms.common); not rebuilt.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
