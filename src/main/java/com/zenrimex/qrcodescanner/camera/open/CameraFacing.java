package com.zenrimex.qrcodescanner.camera.open;

/**
 * Represents a camera's facing - front or back.
 */
public enum CameraFacing {
  /**
   * Only two facings are modelled; a camera that is neither front nor back has no value here.
   */
  BACK, FRONT
}
