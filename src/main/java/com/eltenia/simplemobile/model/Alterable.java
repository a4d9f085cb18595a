/*
 * Defines the two states, NEW and EDIT, that a record can carry.
 */
package com.eltenia.simplemobile.model;

public interface Alterable {
	public enum DataStatus {
		NEW, EDIT
	}
}
