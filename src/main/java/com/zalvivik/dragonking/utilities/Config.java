/*
 * Holds one shared constant for naming the image upload directory.
 */
package com.zalvivik.dragonking.utilities;

public class Config {

	
	public static final String IMAGE_DIRECTORY_NAME = "Android File Upload";

}
