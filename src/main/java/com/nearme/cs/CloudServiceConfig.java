/*
 * Package constants: a logging flag, the root prefix for CSFileInfo paths, and the API key and
 * secret.
 */
package com.nearme.cs;

final class CloudServiceConfig {

	static final boolean LOGGABLE = false;
	static final String ROOT_PATH = "/apps/NearMe网盘/";
	
	static final String API_KEY = "YOUR_API_KEY";
	static final String API_SECRET = "YOUR_API_SECRET";
}
