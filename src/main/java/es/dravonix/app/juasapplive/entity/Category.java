/*
 * Pairs a name with an int picture value in public fields.
 */
package es.dravonix.app.juasapplive.entity;

public class Category {
	public String name;
	public int pic;
}
