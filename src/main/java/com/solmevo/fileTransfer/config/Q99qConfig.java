package com.solmevo.fileTransfer.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <p>Configuration of the servlets: properties files read from the web 
 * application's classpath, each one loaded once.</p>
 */

public class Q99qConfig {

	private static Hashtable ficheros = new Hashtable();

	/**
	 * Looks up a key in a configuration file.
	 * 
	 * @param configFile Name of the properties file in the classpath.
	 * @param key Key to search.
	 * @return Value of the key, null if the key is absent.
	 * @throws IOException The file cannot be read.
	 */
	public static synchronized String getProperty(String configFile, String key) 
			throws IOException {
		Properties propiedades = (Properties) ficheros.get(configFile);
		if(propiedades == null) {
			InputStream in = Q99qConfig.class.getClassLoader().getResourceAsStream(configFile);
			if(in == null)
				throw new IOException("No se encuentra el fichero de configuracion: " + configFile);
			propiedades = new Properties();
			try {
				propiedades.load(in);
			} finally {
				in.close();
			}
			ficheros.put(configFile, propiedades);
		}
		return propiedades.getProperty(key);
	}
}
