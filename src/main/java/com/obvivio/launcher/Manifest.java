/*
 * Holds the two permission name strings as constants, one for reading settings and one for writing
 * them.
 */
package com.obvivio.launcher;

public final class Manifest {
  public final static class permission {
    public final static String READ_SETTINGS = "com.obvivio.launcher.permission.READ_SETTINGS";
    public final static String WRITE_SETTINGS = "com.obvivio.launcher.permission.WRITE_SETTINGS";
  }
}
