/*
 * Checks, with a proxy configured where nothing listens, that each client's constructor sets the
 * JVM proxy properties and that the failed connection surfaces as code 2001.
 */
package com.c2k.wsdls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.c2k.exceptiones.ExceptionWSDL;

import org.junit.Test;

/**
 * Corre en su propia JVM (ejecución proxy del pom), en src/test/proxy: el diccionario pide un proxy en
 * 127.0.0.1:3128, donde nadie escucha.
 */
public class ProxyTest {

	@Test
	public void constructoresPonenElProxyDelDiccionario() {
		new TimbradoC2K();
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		// Cleared so the next assertions prove CancelarEnC2K sets the properties itself, rather
		// than finding them left by TimbradoC2K.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		new CancelarEnC2K();
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
	}

	@Test
	public void sinConexionAlProxyEsError2001() {
		try {
			new TimbradoC2K().timbrarConC2k(false, "control2000", false);
			fail();
		} catch (ExceptionWSDL e) {
			assertEquals(e.getMessage(), 2001, e.getCodigo());
		}
		try {
			new CancelarEnC2K().cancelarEnC2k(false, "control2000", false, null, null, null);
			fail();
		} catch (ExceptionWSDL e) {
			assertEquals(e.getMessage(), 2001, e.getCodigo());
		}
	}
}
