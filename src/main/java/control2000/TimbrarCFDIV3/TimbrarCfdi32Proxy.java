/*
 * Client for the stamping SOAP service: the two stamping methods send the six TIMBRADO parameters
 * and the balance query sends user and password, each through ProxySoap.invocar. The protected
 * constructor lets a subclass reach these operations at another address.
 */
package control2000.TimbrarCFDIV3;

import java.rmi.RemoteException;

import control2000.ProxySoap;

/**
 * Proxy del Servicio Web de Timbrado tradicional (C2K).
 */
public class TimbrarCfdi32Proxy extends ProxySoap {

	/**
	 * Paired by position with the values in invocar, so it follows the argument order of both
	 * stamping methods.
	 */
	private static final String[] TIMBRADO = { "preCfdi", "usuario", "password", "pac", "clvC2K", "version" };

	public TimbrarCfdi32Proxy() {
		this("https://cfdi.timbrado.example:8443/TimbrarCFDIV3/services/TimbrarCfdi32");
	}

	protected TimbrarCfdi32Proxy(String endpoint) {
		super(endpoint, "http://TimbrarCFDIV3.control2000");
	}

	public String timbraCFDI(String preCfdi, String usuario, String password, String pac, String clvC2K, String version) throws RemoteException {
		return invocar("timbraCFDI", TIMBRADO, preCfdi, usuario, password, pac, clvC2K, version);
	}

	public String testTimbraCFDI(String preCfdi, String usuario, String password, String pac, String clvC2K, String version) throws RemoteException {
		return invocar("testTimbraCFDI", TIMBRADO, preCfdi, usuario, password, pac, clvC2K, version);
	}

	public String consultaSaldoDeTimbres(String usuario, String password) throws RemoteException {
		return invocar("consultaSaldoDeTimbres", new String[] { "usuario", "password" }, usuario, password);
	}
}
