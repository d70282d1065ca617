package com.c2k.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Conversión de archivos a Base64.
 */
public class B64Converter {

	/**
	 * @return el contenido del archivo codificado en Base64
	 */
	public String encodeFile(File archivo) throws IOException {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(archivo.toPath()));
	}
}
