/*
 * Holds one label string and one value string, both public and mutable.
 */
package com.wellaren.model;

public class StatisticsEntry {
	public String label;
	public String value;
}
