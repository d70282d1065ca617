package com.c2k.exceptiones;

/**
 * Error al llamar a un servicio web del PAC.
 * Códigos: 2001 sin conexión, 2002 red local, 2003 tiempo de espera, 2004 SSL o error remoto,
 * 2005 cualquier otro error, 2006 host desconocido.
 */
public class ExceptionWSDL extends Exception {

	private static final long serialVersionUID = 1L;

	private int codigo;			// codigo - Código del error
	private String timbre;		// timbre - Respuesta del servicio, cuando la hubo a pesar del error

	public ExceptionWSDL(int codigo, String mensaje, Throwable causa) {
		super(mensaje, causa);
		this.codigo = codigo;
	}

	/**
	 * La operación se hizo en el segundo intento, tras un error de SSL (2004); timbre es la respuesta.
	 */
	public ExceptionWSDL(String mensaje, Exception causa, String timbre) {
		this(2004, mensaje, causa);
		this.timbre = timbre;
	}

	public int getCodigo() {
		return codigo;
	}

	public String getTimbre() {
		return timbre;
	}
}
