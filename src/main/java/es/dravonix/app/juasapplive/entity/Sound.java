/*
 * Holds a sound's name, file, picture, category and three DTMF ints.
 */
package es.dravonix.app.juasapplive.entity;

public class Sound {
	public String name;
	public String file;
	public int pic;
	public int DTMF1;
	public int DTMF2;
	public int DTMF3;
	public String category;
}
