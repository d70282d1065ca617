/*
 * Client for the cancellation SOAP service: both methods pass their nine Strings to
 * ProxySoap.invocar under their own operation name and return the reply, or throw RemoteException.
 * The protected constructor lets a subclass use these operations at another address.
 */
package control2000.CancelarCFDIV3;

import java.rmi.RemoteException;

import control2000.ProxySoap;

/**
 * Proxy del Servicio Web de Cancelación tradicional (C2K).
 */
public class CancelarCfdi32Proxy extends ProxySoap {

	/**
	 * Names sent with the values; invocar pairs them by position, so this order must match the
	 * argument order of both methods.
	 */
	private static final String[] CANCELACION = { "signature", "uuid", "usuario", "password", "rfcEmisor", "cer", "key", "jsoncancelacion", "version" };

	public CancelarCfdi32Proxy() {
		this("https://cfdi.timbrado.example:8443/TimbrarCFDIV3/services/CancelarCfdi32");
	}

	protected CancelarCfdi32Proxy(String endpoint) {
		super(endpoint, "http://CancelarCFDIV3.control2000");
	}

	public String cancelaCfdi(String signature, String uuid, String usuario, String password, String rfcEmisor, String cer, String key, String jsoncancelacion, String version) throws RemoteException {
		return invocar("cancelaCfdi", CANCELACION, signature, uuid, usuario, password, rfcEmisor, cer, key, jsoncancelacion, version);
	}

	public String cancelaCfdiTest(String signature, String uuid, String usuario, String password, String rfcEmisor, String cer, String key, String jsoncancelacion, String version) throws RemoteException {
		return invocar("cancelaCfdiTest", CANCELACION, signature, uuid, usuario, password, rfcEmisor, cer, key, jsoncancelacion, version);
	}
}
