package com.c2k.contextos;

import com.c2k.utils.log.Bitacora;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configuración del programa, leída una sola vez de C2kTareas_lib/diccionario.properties.
 * Sin el archivo no se usa proxy.
 */
public class DiccionarioSingleton {

	private static DiccionarioSingleton unicaInstancia;

	private boolean useProxy;		// useProxy - Si las conexiones salen por un proxy
	private String ip;				// ip - Dirección del proxy
	private String puerto;			// puerto - Puerto del proxy

	private DiccionarioSingleton() {
		Properties propiedades = new Properties();
		File archivo = new File("C2kTareas_lib" + File.separator + "diccionario.properties");
		if (archivo.exists()) {
			try (InputStream entrada = new FileInputStream(archivo)) {
				propiedades.load(entrada);
			} catch (IOException e) {
				Bitacora.escribeError("No se pudo leer " + archivo.getAbsolutePath() + ": " + e);
			}
		}
		useProxy = Boolean.parseBoolean(propiedades.getProperty("useProxy", "false").trim());
		ip = propiedades.getProperty("ip", "").trim();
		puerto = propiedades.getProperty("puerto", "").trim();
	}

	public static synchronized DiccionarioSingleton getUnicaInstancia() {
		if (unicaInstancia == null) {
			unicaInstancia = new DiccionarioSingleton();
		}
		return unicaInstancia;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public String getIp() {
		return ip;
	}

	public String getPuerto() {
		return puerto;
	}
}
