/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.syvavio.android.sva2;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.assmann.sva201.permission.C2D_MESSAGE";
  }
}
