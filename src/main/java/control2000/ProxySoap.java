package control2000;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

/**
 * Base de los proxies SOAP (RPC, Apache Axis 1.4): cada operación recibe Strings y responde un String.
 * Los errores llegan como RemoteException (AxisFault); un error de red queda como su causa.
 */
public abstract class ProxySoap {

	private final Service servicio = new Service();
	private final String espacioNombres;	// espacioNombres - Namespace de las operaciones del servicio
	private String endpoint;				// endpoint - Dirección del servicio

	protected ProxySoap(String endpoint, String espacioNombres) {
		this.endpoint = endpoint;
		this.espacioNombres = espacioNombres;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Llama a la operación con los parámetros dados; un valor null se envía como nil.
	 */
	protected String invocar(String operacion, String[] parametros, String... valores) throws RemoteException {
		Call llamada = new Call(servicio);
		llamada.setTargetEndpointAddress(endpoint);
		llamada.setOperationName(new QName(espacioNombres, operacion));
		for (String parametro : parametros) {
			llamada.addParameter(parametro, XMLType.XSD_STRING, ParameterMode.IN);
		}
		llamada.setReturnType(XMLType.XSD_STRING);
		return (String) llamada.invoke(valores);
	}
}
