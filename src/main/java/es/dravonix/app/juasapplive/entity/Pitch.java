/*
 * Holds a name, an int picture value and a double pitch.
 */
package es.dravonix.app.juasapplive.entity;

public class Pitch {
	public String name;
	public int pic;
	public double pitch;
}
