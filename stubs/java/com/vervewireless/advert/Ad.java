// Stand-in for the Verve ad SDK (com.vervewireless.advert); ad services are not rebuilt.
package com.vervewireless.advert;

/** An ad shown by an AdView; the stand-in never has one. */
public class Ad {
}
