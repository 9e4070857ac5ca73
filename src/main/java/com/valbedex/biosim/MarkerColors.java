package com.valbedex.biosim;

/**
 * Constantes para los colores de los marcadores de google maps
 * */
public class MarkerColors {

	/**
	 * NONE = 0 stands for no color; the other values are plain identifiers.
	 */
	public static final byte NONE = 0;
	public static final byte AZURE = 1;
	public static final byte BLUE = 2;
	public static final byte CYAN = 3;
	public static final byte GREEN = 4;
	public static final byte MAGENTA = 5;
	public static final byte ORANGE = 6;
	public static final byte RED = 7;
	public static final byte ROSE = 8;
	public static final byte VIOLET = 9;
	public static final byte YELLOW = 10;
}
