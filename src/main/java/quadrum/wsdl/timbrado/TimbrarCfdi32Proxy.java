package quadrum.wsdl.timbrado;

/**
 * Proxy del Servicio Web de Timbrado Quadrum: las mismas operaciones que el tradicional, en su propia dirección.
 */
public class TimbrarCfdi32Proxy extends control2000.TimbrarCFDIV3.TimbrarCfdi32Proxy {

	public TimbrarCfdi32Proxy() {
		super("https://quadrum.timbrado.example:8443/timbradoQuadrum/TimbrarCfdi32");
	}
}
