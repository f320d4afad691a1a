/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package es.dravonix.app.juasapplive;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="es.dravonix.app.juasapplive.permission.C2D_MESSAGE";
  }
}
