package com.c2k.utils.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Bitácora sencilla: los mensajes a la salida estándar y los errores a la salida de error, con la hora.
 */
public class Bitacora {

	public static void escribeLog(String mensaje) {
		System.out.println(ahora() + " " + mensaje);
	}

	public static void escribeError(String mensaje) {
		System.err.println(ahora() + " ERROR " + mensaje);
	}

	private static String ahora() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
