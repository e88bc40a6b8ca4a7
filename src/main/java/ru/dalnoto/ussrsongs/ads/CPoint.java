/*
 * A mutable pair of public integer coordinates, x and y.
 */
package ru.dalnoto.ussrsongs.ads;

public class CPoint {
	public int x;
	public int y;
}
