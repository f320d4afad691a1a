/*
 * Holds a recording's string details and four boolean flags in public fields, defaulting to null
 * or false.
 */
package es.dravonix.app.juasapplive.entity;

public class Recording {
	public String destination;
	public String uid;
	public String title;
	public String url;
	public String name;
	public String description;
	public String itemId;
	public String date;
	public String dialplan;
	public String pic;
	public boolean removed;
	public boolean generated;
	public boolean queued;
	public boolean returned;
}
