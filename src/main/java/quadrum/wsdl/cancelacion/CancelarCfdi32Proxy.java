package quadrum.wsdl.cancelacion;

/**
 * Proxy del Servicio Web de Cancelación Quadrum: las mismas operaciones que el tradicional, en su propia dirección.
 */
public class CancelarCfdi32Proxy extends control2000.CancelarCFDIV3.CancelarCfdi32Proxy {

	public CancelarCfdi32Proxy() {
		super("https://alterno.timbrado.example:8443/timbradoQuadrum/CancelarCfdi32");
	}
}
