package com.fenvavel.util;

/**
 * One row of the file browser: the file's name, a line about it, and its path.
 */
public class Option {

	private String name;
	private String data;
	private String path;

	public Option(String name, String data, String path) {
		this.name = name;
		this.data = data;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}
}
