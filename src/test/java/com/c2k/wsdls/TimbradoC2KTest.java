/*
 * Stamps the fixed CFDI and queries balances through TimbradoC2K, checking each stamp with uuid
 * and each failure with assertCodigo; tests comparing balances reuse one client so both queries
 * read the same account.
 */
package com.c2k.wsdls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.c2k.exceptiones.ExceptionWSDL;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Timbrado y saldo contra el PAC simulado (stubs/con-pac.sh).
 */
public class TimbradoC2KTest {

	static final String RFC = "AAA010101AAA";
	static final String CFDI = "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" Version=\"4.0\" Sello=\"c2VsbG8=\">"
			+ "<cfdi:Emisor Rfc=\"" + RFC + "\"/></cfdi:Comprobante>";

	static TimbradoC2K cliente(String password) {
		TimbradoC2K cliente = new TimbradoC2K();
		cliente.setUsuario("prueba");
		cliente.setPassword(password);
		cliente.setPreCfdi(CFDI);
		cliente.setVersion("4.0");
		return cliente;
	}

	/** El UUID del timbre; falla si el CFDI no trae el timbre con el sello del CFDI. */
	static String uuid(String timbre) {
		// 36 characters of uppercase hex digits and hyphens, the canonical UUID length, inside a
		// TimbreFiscalDigital element with the tfd prefix.
		Matcher m = Pattern.compile("<tfd:TimbreFiscalDigital [^>]*UUID=\"([0-9A-F-]{36})\"").matcher(timbre);
		// Besides the UUID, the stamped XML must carry the CFDI's Sello as SelloCFD and still hold
		// the issuer RFC.
		assertTrue(timbre, m.find() && timbre.contains("SelloCFD=\"c2VsbG8=\"") && timbre.contains("Rfc=\"" + RFC + "\""));
		return m.group(1);
	}

	@Test
	public void timbraEnC2kConCadaNombre() throws Exception {
		for (String wsdl : new String[] { "control2000", "servicios2000", "localhost", null }) {
			uuid(cliente("clave123").timbrarConC2k(false, wsdl, false));
		}
	}

	@Test
	public void timbradoDePruebaNoGastaTimbres() throws Exception {
		TimbradoC2K cliente = cliente("clave123");
		// Balance is compared as text before and after a stamp with true, so any change fails the
		// test.
		String saldo = cliente.consultaSaldoC2k(null);
		uuid(cliente.timbrarConC2k(true, "control2000", false));
		assertEquals(saldo, cliente.consultaSaldoC2k(null));
	}

	@Test
	public void timbraEnQuadrum() throws Exception {
		for (String wsdl : new String[] { "quadrum", "quadrumlocal" }) {
			uuid(cliente("clave123").timbrarConC2k(false, wsdl, false));
		}
	}

	@Test
	public void saldoBajaUnoPorTimbre() throws Exception {
		TimbradoC2K cliente = cliente("clave123");
		int saldo = Integer.parseInt(cliente.consultaSaldoC2k(null));
		cliente.timbrarConC2k(false, "control2000", false);
		// otro cliente que va a otro servicio no cambia el de éste
		assertCodigo(2006, "clave123", "variostests", false);
		assertEquals(saldo - 1, Integer.parseInt(cliente.consultaSaldoC2k("control2000")));
	}

	@Test
	public void copiaConservaUsuarioYPassword() throws Exception {
		// A balance query still succeeds on the copy, so usuario and password carry over; parseInt
		// fails the test if the reply is not a number.
		TimbradoC2K copia = cliente("clave123").copiarDatos();
		assertEquals("", copia.getPreCfdi());
		Integer.parseInt(copia.consultaSaldoC2k(null));
	}

	@Test
	public void erroresDanSuCodigo() {
		// A wrong password yields 2004 both on stamping and on the balance query.
		assertCodigo(2004, "otra", "control2000", false);
		assertCodigo(2004, "otra", null, true);
		// respaldos.timbrado.example no está en stubs/hosts
		assertCodigo(2006, "clave123", "variostests", false);
	}

	static void assertCodigo(int codigo, String password, String wsdl, boolean saldo) {
		try {
			if (saldo) {
				cliente(password).consultaSaldoC2k(wsdl);
			} else {
				cliente(password).timbrarConC2k(false, wsdl, false);
			}
			// fail throws AssertionError, which the catch of ExceptionWSDL does not take, so a
			// call that succeeds fails the test.
			fail();
		} catch (ExceptionWSDL e) {
			assertEquals(e.getMessage(), codigo, e.getCodigo());
		}
	}
}
