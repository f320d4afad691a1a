package es.dravonix.app.juasapplive;

public final class Constants {

	/**
	 * Image addresses handed to MainActivity as the "es.dravonix.app.juasapp.IMAGES" extra. The
	 * app ships none.
	 */
	public static final String[] IMAGES = new String[] {};
}
