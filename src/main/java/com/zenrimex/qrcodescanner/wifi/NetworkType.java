/*
 * Turns a network-type string into a constant; null and nopass both give NO_PASSWORD.
 */
package com.zenrimex.qrcodescanner.wifi;

enum NetworkType {

  WEP,
  WPA,
  NO_PASSWORD;

  static NetworkType forIntentValue(String networkTypeString) {
    if (networkTypeString == null) {
      return NO_PASSWORD;
    }
    if ("WPA".equals(networkTypeString)) {
      return WPA;
    }
    if ("WEP".equals(networkTypeString)) {
      return WEP;
    }
    if ("nopass".equals(networkTypeString)) {
      return NO_PASSWORD;
    }
    // Matching is exact and case-sensitive, so wpa or any unknown type throws.
    throw new IllegalArgumentException(networkTypeString);
  }

}
