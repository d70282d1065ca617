/*
 * Cancels UUIDs stamped moments earlier with TimbradoC2KTest's client, on the same service name
 * used to stamp them, and checks each acuse's status or the error code.
 */
package com.c2k.wsdls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.c2k.exceptiones.ExceptionWSDL;

import org.junit.Test;

/**
 * Cancelación contra el PAC simulado (stubs/con-pac.sh), de UUIDs recién timbrados.
 */
public class CancelarEnC2KTest {

	static final String CER = "ejemplo/prueba.cer";
	static final String KEY = "ejemplo/prueba.key";

	static CancelarEnC2K cancelacion(String uuid, String password) {
		CancelarEnC2K cancelacion = new CancelarEnC2K();
		cancelacion.setUsuario("prueba");
		cancelacion.setPassword(password);
		cancelacion.setUuid(uuid);
		cancelacion.setRfcEmisor(TimbradoC2KTest.RFC);
		return cancelacion;
	}

	static String timbrar(String wsdl) throws ExceptionWSDL {
		return TimbradoC2KTest.uuid(TimbradoC2KTest.cliente("clave123").timbrarConC2k(false, wsdl, false));
	}

	/**
	 * The closing "<" pins the whole status, so expecting 201 does not match a status such as
	 * 2010.
	 */
	static void assertAcuse(String uuid, String estatus, String acuse) {
		assertTrue(acuse, acuse.contains("<UUID>" + uuid + "</UUID><EstatusUUID>" + estatus + "<"));
	}

	@Test
	public void cancelaEnC2k() throws Exception {
		String uuid = timbrar("control2000");
		CancelarEnC2K cancelacion = cancelacion(uuid, "clave123");
		// The call with true must leave the UUID uncancelled, since the real call after it still
		// gets 201; the call with a null wsdl then gets 202, so it reaches the same service that
		// recorded the cancellation.
		assertAcuse(uuid, "201", cancelacion.cancelarEnC2k(true, "control2000", false, null, null, null));
		assertAcuse(uuid, "201", cancelacion.cancelarEnC2k(false, "control2000", false, null, null, null));
		assertAcuse(uuid, "202", cancelacion.cancelarEnC2k(false, null, false, null, null, null));
	}

	@Test
	public void cancelaEnQuadrumConCerYKey() throws Exception {
		String uuid = timbrar("quadrumlocal");
		assertAcuse(uuid, "201", cancelacion(uuid, "clave123").cancelarEnC2k(false, "quadrumlocal", false, CER, KEY, "12345678a"));
	}

	@Test
	public void erroresDeCancelacionConservanSuCodigo() throws Exception {
		String uuid = timbrar("quadrumlocal");
		try {
			// A wrong key password makes the key conversion fail; the expected code is 2005, with
			// a cause whose message mentions openssl, as CoreOpenSSL's errors do.
			cancelacion(uuid, "clave123").cancelarEnC2k(false, "quadrumlocal", false, CER, KEY, "otra");
			fail();
		} catch (ExceptionWSDL e) {
			assertEquals(2005, e.getCodigo());
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("openssl"));
		}
		try {
			cancelacion(uuid, "otra").cancelarEnC2k(false, "control2000", false, null, null, null);
			fail();
		} catch (ExceptionWSDL e) {
			assertEquals(2004, e.getCodigo());
		}
	}
}
