package com.c2k.firmar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Conversiones del certificado y de la llave privada (DER) a PEM con el comando openssl.
 */
public class CoreOpenSSL {

	/**
	 * @param cer ruta del certificado .cer (DER)
	 * @return ruta del PEM escrito
	 */
	public String creaPemFromCer(String cer) throws Exception {
		return openssl("x509", "-inform", "DER", "-in", cer);
	}

	/**
	 * @param key ruta de la llave privada .key (PKCS#8 DER cifrada)
	 * @param password clave de la llave privada
	 * @return ruta del PEM escrito, con la llave sin cifrar
	 */
	public String creaPemFromKey(String key, String password) throws Exception {
		return openssl("pkcs8", "-inform", "DER", "-in", key, "-passin", "pass:" + password);
	}

	/**
	 * Ejecuta openssl con la salida a un archivo PEM temporal; si openssl falla lanza su mensaje.
	 */
	private String openssl(String... argumentos) throws Exception {
		File pem = File.createTempFile("c2k", ".pem");
		pem.deleteOnExit();
		String[] comando = new String[argumentos.length + 3];
		comando[0] = "openssl";
		System.arraycopy(argumentos, 0, comando, 1, argumentos.length);
		comando[comando.length - 2] = "-out";
		comando[comando.length - 1] = pem.getPath();

		Process proceso = new ProcessBuilder(comando).redirectErrorStream(true).start();
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		try (InputStream entrada = proceso.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int leidos; (leidos = entrada.read(buffer)) != -1;) {
				salida.write(buffer, 0, leidos);
			}
		}
		if (proceso.waitFor() != 0) {
			pem.delete();
			throw new Exception("Error de openssl " + argumentos[0] + ": " + salida.toString().trim());
		}
		return pem.getPath();
	}
}
