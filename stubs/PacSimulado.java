/*
 * PAC simulado: stand-in del servidor SOAP del proveedor (servicios C2K y Quadrum), para las pruebas
 * y el ejemplo. No es el servicio real. Atiende por HTTPS en 127.0.0.1:8443 las rutas que arma el código:
 *   /TimbrarCFDIV3/services/TimbrarCfdi32, /timbradoQuadrum/TimbrarCfdi32:
 *       timbraCFDI, testTimbraCFDI (no gasta timbre), consultaSaldoDeTimbres
 *   /TimbrarCFDIV3/services/CancelarCfdi32, /timbradoQuadrum/CancelarCfdi32:
 *       cancelaCfdi, cancelaCfdiTest (no cambia nada); Quadrum exige el .cer y el .key en Base64 de PEM
 * Cada servicio (C2K, Quadrum) lleva sus propios saldos y timbres; los usuarios salen del archivo dado.
 * Uso: java stubs/PacSimulado.java <almacen.p12> <usuarios.txt>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PacSimulado {

	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String TFD = "http://www.sat.gob.mx/TimbreFiscalDigital";

	static final Map<String, String> claves = new HashMap<>();		// usuario -> password
	static final Map<String, Integer> saldos = new HashMap<>();		// servicio + usuario -> timbres
	static final Map<String, String> timbrados = new HashMap<>();	// servicio + UUID -> RFC del emisor
	static final Set<String> cancelados = new HashSet<>();			// servicio + UUID

	public static void main(String[] args) throws Exception {
		for (String linea : Files.readAllLines(Paths.get(args[1]))) {
			String[] campos = linea.trim().split("\\s+");
			if (campos.length == 3 && !campos[0].startsWith("#")) {
				claves.put(campos[0], campos[1]);
				saldos.put("c2k" + campos[0], Integer.valueOf(campos[2]));
				saldos.put("quadrum" + campos[0], Integer.valueOf(campos[2]));
			}
		}
		char[] clave = "changeit".toCharArray();
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = new FileInputStream(args[0])) {
			almacen.load(entrada, clave);
		}
		KeyManagerFactory llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		llaves.init(almacen, clave);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(llaves.getKeyManagers(), null, null);

		HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (String ruta : new String[] { "/TimbrarCFDIV3/services/TimbrarCfdi32", "/TimbrarCFDIV3/services/CancelarCfdi32",
				"/timbradoQuadrum/TimbrarCfdi32", "/timbradoQuadrum/CancelarCfdi32" }) {
			servidor.createContext(ruta, PacSimulado::atender);
		}
		servidor.start();
		System.out.println("PAC simulado en https://127.0.0.1:8443");
	}

	/**
	 * Lee la petición SOAP (RPC), la resuelve y responde el String resultado, o un SOAP Fault.
	 */
	static void atender(HttpExchange intercambio) throws IOException {
		String ruta = intercambio.getRequestURI().getPath();
		String servicio = ruta.startsWith("/timbradoQuadrum") ? "quadrum" : "c2k";
		int estado = 200;
		String cuerpo;
		try {
			Document peticion = parsear(intercambio.getRequestBody());
			Element operacion = primerElemento(peticion.getElementsByTagNameNS(SOAP, "Body").item(0));
			List<String> valores = new ArrayList<>();
			for (Node n = operacion.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					valores.add("true".equals(((Element) n).getAttributeNS(XSI, "nil")) ? null : n.getTextContent());
				}
			}
			String nombre = operacion.getLocalName();
			String resultado = resolver(servicio, ruta.endsWith("TimbrarCfdi32"), nombre, valores);
			cuerpo = "<ns1:" + nombre + "Response xmlns:ns1=\"" + operacion.getNamespaceURI() + "\"><" + nombre
					+ "Return xsi:type=\"xsd:string\">" + escapar(resultado) + "</" + nombre + "Return></ns1:" + nombre + "Response>";
		} catch (Exception e) {
			estado = 500;
			cuerpo = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escapar(String.valueOf(e.getMessage()))
					+ "</faultstring></soapenv:Fault>";
		}
		byte[] respuesta = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body>" + cuerpo
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		intercambio.sendResponseHeaders(estado, respuesta.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(respuesta);
		}
	}

	static String resolver(String servicio, boolean timbrado, String operacion, List<String> v) throws Exception {
		if (timbrado && (operacion.equals("timbraCFDI") || operacion.equals("testTimbraCFDI"))) {
			return timbrar(servicio, operacion.equals("timbraCFDI"), v.get(0), autenticar(v.get(1), v.get(2)));
		}
		if (timbrado && operacion.equals("consultaSaldoDeTimbres")) {
			return String.valueOf(saldos.get(servicio + autenticar(v.get(0), v.get(1))));
		}
		if (!timbrado && (operacion.equals("cancelaCfdi") || operacion.equals("cancelaCfdiTest"))) {
			autenticar(v.get(2), v.get(3));
			if (servicio.equals("quadrum")) {
				exigirPem("certificado", v.get(5));
				exigirPem("llave", v.get(6));
			}
			return cancelar(servicio, operacion.equals("cancelaCfdi"), v.get(1), v.get(4));
		}
		throw new Exception("Operacion desconocida en este servicio: " + operacion);
	}

	static String autenticar(String usuario, String password) throws Exception {
		if (!claves.containsKey(usuario) || !claves.get(usuario).equals(password)) {
			throw new Exception("Usuario o password incorrectos");
		}
		return usuario;
	}

	/**
	 * Agrega al CFDI el complemento TimbreFiscalDigital (UUID nuevo, fecha de timbrado y el sello del CFDI),
	 * registra el UUID con el RFC del emisor y, si no es prueba, gasta un timbre.
	 */
	static String timbrar(String servicio, boolean gastar, String preCfdi, String usuario) throws Exception {
		Document cfdi;
		try {
			cfdi = parsear(new ByteArrayInputStream(String.valueOf(preCfdi).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new Exception("El CFDI no es un XML valido: " + e.getMessage());
		}
		Element comprobante = cfdi.getDocumentElement();
		Element emisor = (Element) comprobante.getElementsByTagNameNS("*", "Emisor").item(0);
		if (!"Comprobante".equals(comprobante.getLocalName()) || emisor == null) {
			throw new Exception("El XML no es un CFDI: falta el Comprobante o su Emisor");
		}
		String cuenta = servicio + usuario;
		if (gastar && saldos.get(cuenta) <= 0) {
			throw new Exception("El usuario " + usuario + " no tiene timbres disponibles");
		}
		String uuid = UUID.randomUUID().toString().toUpperCase();
		Element timbre = cfdi.createElementNS(TFD, "tfd:TimbreFiscalDigital");
		timbre.setAttribute("Version", "1.1");
		timbre.setAttribute("UUID", uuid);
		timbre.setAttribute("FechaTimbrado", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
		timbre.setAttribute("SelloCFD", atributo(comprobante, "Sello"));
		Node complemento = comprobante.getElementsByTagNameNS(comprobante.getNamespaceURI(), "Complemento").item(0);
		if (complemento == null) {
			complemento = comprobante.appendChild(cfdi.createElementNS(comprobante.getNamespaceURI(), comprobante.getTagName().replace("Comprobante", "Complemento")));
		}
		complemento.appendChild(timbre);

		if (gastar) {
			saldos.put(cuenta, saldos.get(cuenta) - 1);
		}
		timbrados.put(servicio + uuid, atributo(emisor, "Rfc"));
		StringWriter texto = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(cfdi), new StreamResult(texto));
		return texto.toString();
	}

	/**
	 * Acuse de la cancelación: 201 cancelado ahora, 202 ya estaba cancelado, 205 el UUID no es de ese emisor.
	 */
	static String cancelar(String servicio, boolean cancelarDeVerdad, String uuid, String rfcEmisor) {
		String folio = servicio + uuid;
		String estatus;
		if (!timbrados.containsKey(folio) || !timbrados.get(folio).equals(rfcEmisor)) {
			estatus = "205";
		} else if (cancelados.contains(folio)) {
			estatus = "202";
		} else {
			estatus = "201";
			if (cancelarDeVerdad) {
				cancelados.add(folio);
			}
		}
		return "<Acuse Fecha=\"" + LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS) + "\" RfcEmisor=\"" + escapar(String.valueOf(rfcEmisor))
				+ "\"><Folios><UUID>" + escapar(String.valueOf(uuid)) + "</UUID><EstatusUUID>" + estatus + "</EstatusUUID></Folios></Acuse>";
	}

	static void exigirPem(String nombre, String base64) throws Exception {
		String texto = new String(Base64.getDecoder().decode(base64 == null ? "" : base64), StandardCharsets.UTF_8);
		if (!texto.startsWith("-----BEGIN ")) {
			throw new Exception("El " + nombre + " no viene en Base64 de un PEM");
		}
	}

	/** Atributo de CFDI 3.3/4.0 (Rfc, Sello) o de CFDI 3.2 (rfc, sello). */
	static String atributo(Element elemento, String nombre) {
		return elemento.hasAttribute(nombre) ? elemento.getAttribute(nombre) : elemento.getAttribute(nombre.toLowerCase());
	}

	static Document parsear(InputStream entrada) throws Exception {
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		fabrica.setNamespaceAware(true);
		return fabrica.newDocumentBuilder().parse(entrada);
	}

	static Element primerElemento(Node padre) {
		Node n = padre.getFirstChild();
		while (!(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	static String escapar(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
