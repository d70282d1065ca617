package com.c2k.wsdls;

import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.exceptiones.ExceptionWSDL;
import com.c2k.utils.log.Bitacora;

import control2000.TimbrarCFDIV3.TimbrarCfdi32Proxy;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Cliente de los servicios web de timbrado y de consulta de saldo de timbres.
 */
public class TimbradoC2K {

	private String preCfdi = "";	// preCfdi - Es el XML del CFDI del cual se desea obtener su sello digital
	private String usuario = "";			// usuario - usuario del PAC
	private String password = "";		// password - clave del usuario del PAC
	private String pac = "";				// pac - Número que identifica al Proveedor Autorizado de Certificación
	private String clvC2K = "";			// clvC2K - clave comparativa
	private String version = "";		// version - versión de CFDI a timbrar, como String

	private TimbrarCfdi32Proxy wsdlJava;				// Proxy del Servicio Web de Timbrado tradicional

	private quadrum.wsdl.timbrado.TimbrarCfdi32Proxy quadrum;		// Proxy del Servicio Web de Timbrado Quadrum

	/*
	 * Endpoint en 2 variantes: HTTP, del que se obtiene el HTTPS, y HTTPS para el timbrado
	 */
	private String endPointHttp = "http://servicios.timbrado.example:8080/TimbrarCFDIV3/services/TimbrarCfdi32";
	/**
	 * Each timbrarConC2k call with a non-null name changes it for this instance, including its
	 * later balance queries.
	 */
	private String endPointCfdiSSL = "https://cfdi.timbrado.example:8443/TimbrarCFDIV3/services/TimbrarCfdi32";
	
	/**
	 * The trust store, its password and the proxy settings are JVM-wide system properties, so
	 * building any instance changes them for the whole process; copiarDatos sets them again.
	 */
	public TimbradoC2K() {
		try {
			wsdlJava = new TimbrarCfdi32Proxy();
			quadrum = new quadrum.wsdl.timbrado.TimbrarCfdi32Proxy();

			/*
    		 *  Almacén de confianza con el certificado SSL del servidor: C2kTareas_lib/cacerts.jks
    		 */
    		System.setProperty("javax.net.ssl.trustStore", "C2kTareas_lib"+File.separator+"cacerts.jks");
    		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    		
    		// Only the plain HTTP proxy properties are set; Axis also uses them for HTTPS when https.proxyHost is unset.
    		if (DiccionarioSingleton.getUnicaInstancia().isUseProxy()){ 
    			System.setProperty("http.proxyHost", DiccionarioSingleton.getUnicaInstancia().getIp()); 
    			System.setProperty("http.proxyPort", DiccionarioSingleton.getUnicaInstancia().getPuerto()); 
		}
    		
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Timbrar una factura en el servicio indicado por wsdl
	 * @param test
	 * @param wsdl
	 * @param imprimirTraza
	 * @return
	 * @throws ExceptionWSDL
	 */
	public String timbrarConC2k(boolean test, String wsdl, boolean imprimirTraza) throws ExceptionWSDL {
		
		String timbre = "";
		String timbradoc2k = "/TimbrarCFDIV3/services/TimbrarCfdi32";
		String timbradoquadrum = "/timbradoQuadrum/TimbrarCfdi32";
		
		try {
			
			// With a null name the proxies keep their current endpoints and the traditional
			// service is used.
			if (wsdl != null) {
			
				/*
				 * DESCRIPCION:
				 * Aqui se setean las direcciones de donde se encuentran los web services para realizar el timbrado,	
				 * Dependerdiendo el nombreWsdl que venga se mandara al endpoitn donde se encuentra.
				 */
				
				switch (wsdl){
				
					case "quadrumlocal":	// Cuando se va a timbrar por el Servicio Web Quadrum en Local			
						endPointHttp = "http://localhost:8080"+timbradoquadrum;
						break;
					case "quadrum":	// Cuando se va a timbrar por el Servicio Web Quadrum			
						endPointHttp = "http://quadrum.timbrado.example:8080"+timbradoquadrum;
						break;					
						
					case "control2000":
						endPointHttp = "http://cfdi.timbrado.example:8080"+timbradoc2k;
						break;
					case "servicios2000":
						endPointHttp = "http://servicios.timbrado.example:8080"+timbradoc2k;
						break;
					case "variostests":
						endPointHttp = "http://respaldos.timbrado.example:8080"+timbradoc2k;
						break;
					case "centos46":	// Servidor interno centos46
						endPointHttp = "http://203.0.113.46:8080"+timbradoc2k;
						break;
					case "localhost":	// Se utiliza cuando estamos trabajando de forma local	
						endPointHttp = "http://pruebas.timbrado.example:8080"+timbradoc2k;
				        break;
					// An unknown name keeps endPointHttp from the previous call, or the initial
					// value, and the HTTPS endpoint is still derived from it.
					default:	
					break;
				}
				/*
				 * El endpoint HTTPS se obtiene del HTTP cambiando protocolo y puerto.
				 */
				endPointCfdiSSL = endPointHttp.replace("http", "https").replace("8080", "8443");
				wsdlJava.setEndpoint(endPointCfdiSSL);
				quadrum.setEndpoint(endPointCfdiSSL);
			}
			// Any name containing "quadrum" goes to the Quadrum proxy, so both "quadrum" and
			// "quadrumlocal" use it.
			if (wsdl != null  && (wsdl.contains("quadrum"))) {
				timbre = timbradoQuadrum(test, imprimirTraza);
			} else {
				timbre = timbradoTradicional(test, imprimirTraza);
			}
			
		} catch (ExceptionWSDL e) {
			throw e;
		}
		
		return timbre;
	}
		
	/**
	 * Timbrar una factura por medio del servicio SOAP tradicional
	 * 
	 * @param test
	 * @param imprimirTraza
	 * @return
	 * @throws ExceptionWSDL
	 */
	private String timbradoTradicional(boolean test, boolean imprimirTraza) throws ExceptionWSDL {
		
		String timbre = "";
		String msjError1 = "";

		try {
			/*
			 *  Primer intento por HTTPS
			 */
			Bitacora.escribeLog("ENDPOINT 1 ->"+endPointCfdiSSL);
			
			/*
			 *  Ya timbramos
			 */							
			if (test) {
				timbre = wsdlJava.testTimbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
			} else {
				timbre = wsdlJava.timbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
			}
			
		} catch (RemoteException e) {

			// The retry below goes to endPointCfdiSSL again, not to the endpoint logged here.
			Bitacora.escribeLog("ENDPOINT 2 ->"+endPointHttp);
			
			/*
			 * Falló el primer intento, se hace un segundo intento
			 */
			try {
				
				if ( imprimirTraza){ e.printStackTrace(); }
				
				// Line breaks and tabs are removed so the text of both attempts joins into a
				// single-line message.
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				
				/*
				 *  Con errores de SSL no se reintenta por otra vía
				 */
				
				if (e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException) {					

					System.out.println("ERROR HANDSHAKE:");
					System.out.println(e.getMessage());

					/*
					 * Sin una conexión SSL válida no se envían las credenciales
					 */
					
					throw new ExceptionWSDL(2004, "Error de SSL en la conexion con el Servicio de Timbrado: " + e.getMessage(), e.getCause() == null ? e : e.getCause());
				}else{
					/*
					 * Con excepciones de otro tipo se reintenta otra vez por HTTPS
					 */
					wsdlJava.setEndpoint(endPointCfdiSSL);
					
					if (test) {
						timbre = wsdlJava.testTimbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
					} else {
						timbre = wsdlJava.timbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
					}					
				}
				
			} catch (RemoteException errorReintento) {
				
				/*
				 *  Revisamos si el error que nos manda obedece a alguna de las siguientes excpecioens en el 2do intento
				 */
								
				if (errorReintento.getCause() instanceof ConnectException) {
					throw new ExceptionWSDL(2001, msjError1 + "Error en la Conexion de Internet " + errorReintento.getCause().getMessage(), errorReintento.getCause());
				} else if (errorReintento.getCause() instanceof SocketException) {
					throw new ExceptionWSDL(2002, msjError1 + "Problemas en la red local " + errorReintento.getCause().getMessage(), errorReintento.getCause());
				} else if (errorReintento.getCause() instanceof UnknownHostException) {
					throw new ExceptionWSDL(2006, msjError1 + "Host Desconocido " + errorReintento.getCause().getMessage(), errorReintento.getCause());
				} else if (errorReintento.getCause() instanceof SocketTimeoutException) {
					throw new ExceptionWSDL(2003, msjError1 + "Tiempo de Espera Excedido " + errorReintento.getCause().getMessage(), errorReintento.getCause());	
				} else {
					// Without a cause the RemoteException itself is used for the message and is
					// kept as the cause.
					throw new ExceptionWSDL(2004, msjError1 + "Remote Exception " + (errorReintento.getCause() == null ? errorReintento.getMessage() : errorReintento.getCause().getMessage()), errorReintento.getCause() == null ? errorReintento : errorReintento.getCause());
				}
				
			} catch (Exception otroError) {
					// The SSL ExceptionWSDL thrown inside the retry block arrives here and is
					// rethrown unchanged, keeping code 2004.
					if (otroError instanceof ExceptionWSDL){
						throw (ExceptionWSDL) otroError;
					} else {
				// The message includes the CFDI and every credential field except the password,
				// which is masked.
				throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.timbrarEnC2k(boolean=" + test + ")" + "(preCfdi=" + preCfdi + ", usuario=" + usuario + ", password=****" + ", pac=" + pac + ", clvC2K=" + clvC2K + ", version=" + version + ")", otroError.getCause() == null ? otroError : otroError.getCause());
					}
			}
			
		} catch (Exception e) {
			// Exceptions other than RemoteException from the first attempt end here without a
			// retry. ExceptionWSDL thrown from the catch block above is not caught here and passes
			// through.
			throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.timbrarEnC2k(boolean=" + test + ")" + "(preCfdi=" + preCfdi + ", usuario=" + usuario + ", password=****" + ", pac=" + pac + ", clvC2K=" + clvC2K + ", version=" + version + ")", e.getCause() == null ? e : e.getCause());
		}
		
		return timbre;
	
	}
	
	/**
	 * Timbrar una factura por medio del servicio SOAP Quadrum
	 * 
	 * @param test
	 * @param imprimirTraza
	 * @return
	 * @throws ExceptionWSDL
	 */
	private String timbradoQuadrum(boolean test, boolean imprimirTraza) throws ExceptionWSDL {
		
		String timbre = "";
		String msjError1 = "";

		try {
			/*
			 * Primer intento por HTTPS
			 */
									
			if (test) {
				// The Quadrum path writes no endpoint to the log before the first attempt.
				timbre = quadrum.testTimbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
			} else {
				timbre = quadrum.timbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
			}
			
		} catch (RemoteException e) {
			
			/*
			 * Falló el primer intento, se hace un segundo intento
			 */
			try {
				
				if ( imprimirTraza){ e.printStackTrace(); }
				
				
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				
				
				// SSLException and its subclass SSLHandshakeException stop the process without a
				// retry and are reported as 2004.
				if (e.getCause() instanceof SSLHandshakeException || e.getCause() instanceof SSLException) {					

					System.out.println("ERROR HANDSHAKE:");
					System.out.println(e.getMessage());

					/*
					 * Sin una conexión SSL válida no se envían las credenciales
					 */
					
					throw new ExceptionWSDL(2004, "Error de SSL en la conexion con el Servicio de Timbrado: " + e.getMessage(), e.getCause() == null ? e : e.getCause());
				}else{
					/*
					 * Con excepciones de otro tipo se reintenta otra vez por HTTPS
					 */
					quadrum.setEndpoint(endPointCfdiSSL);
					
					if (test) {
						timbre = quadrum.testTimbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
					} else {
						timbre = quadrum.timbraCFDI(preCfdi, usuario, password, pac, clvC2K, version);
					}
					
				}
				
			} catch (RemoteException errorReintento) {
				
				/*
				 *  Revisamos si el error que nos manda obedece a alguna de las siguientes excpecioens en el 2do intento
				 */
				
				if (errorReintento.getCause() instanceof ConnectException) {
					throw new ExceptionWSDL(2001, msjError1 + "Error en la Conexion de Internet " + errorReintento.getCause().getMessage(), errorReintento.getCause());
				} else if (errorReintento.getCause() instanceof SocketException) {
					throw new ExceptionWSDL(2002, msjError1 + "Problemas en la red local " + errorReintento.getCause().getMessage(), errorReintento.getCause());
				} else if (errorReintento.getCause() instanceof UnknownHostException) {
					throw new ExceptionWSDL(2006, msjError1 + "Host Desconocido " + errorReintento.getCause().getMessage(), errorReintento.getCause());
				} else if (errorReintento.getCause() instanceof SocketTimeoutException) {
					throw new ExceptionWSDL(2003, msjError1 + "Tiempo de Espera Excedido " + errorReintento.getCause().getMessage(), errorReintento.getCause());	
				} else {
					throw new ExceptionWSDL(2004, msjError1 + "Remote Exception " + (errorReintento.getCause() == null ? errorReintento.getMessage() : errorReintento.getCause().getMessage()), errorReintento.getCause() == null ? errorReintento : errorReintento.getCause());
				}
				
			} catch (Exception otroError) {
					// The SSL ExceptionWSDL from the retry block is passed through here unchanged.
					if (otroError instanceof ExceptionWSDL){
						throw (ExceptionWSDL) otroError;
					} else {
				throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.timbrarEnC2k(boolean=" + test + ")" + "(preCfdi=" + preCfdi + ", usuario=" + usuario + ", password=****" + ", pac=" + pac + ", clvC2K=" + clvC2K + ", version=" + version + ")", otroError.getCause() == null ? otroError : otroError.getCause());
					}
			}
			
		} catch (Exception e) {
			throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.timbrarEnC2k(boolean=" + test + ")" + "(preCfdi=" + preCfdi + ", usuario=" + usuario + ", password=****" + ", pac=" + pac + ", clvC2K=" + clvC2K + ", version=" + version + ")", e.getCause() == null ? e : e.getCause());
		}
		
		return timbre;
	
	}

	/**
	 * Consultar saldo de Timbres vigente para el usuario dado
	 * @param wsdl
	 * @return
	 * @throws ExceptionWSDL
	 */
	public String consultaSaldoC2k(String wsdl) throws ExceptionWSDL {
		
		String saldo = "";
		String msjError1 = "";
			/*
			 * DESCRIPCION:
			 * Aqui se setean las direcciones de donde se encuentran los web services para consultar el saldo,	
			 * Dependerdiendo el nombreWsdl que venga se mandara al endpoitn donde se encuentra.
			 */

		if (wsdl != null ) {
			
			// Names not listed, and a null name, leave the endpoint as the last call set it.
			switch (wsdl){
			
		    case "localhost":	// Se utiliza cuando estamos trabajando de forma local	
				// This case points the query at the HTTPS endpoint obtained from the HTTP one, but a
				// failure still retries over endPointCfdiSSL.
				endPointHttp = "http://203.0.113.124:8080"+"/TimbrarCFDIV3/services/TimbrarCfdi32";	
		        wsdlJava.setEndpoint(endPointHttp.replace("http", "https").replace("8080", "8443"));
		        break;
		        
			case "centos46":
				// This endpoint uses https on port 8080; endPointHttp is stored but not used for
				// the call.
				wsdlJava.setEndpoint("https://203.0.113.46:8080/TimbrarCFDIV3/services/TimbrarCfdi32");
				endPointHttp = "http://203.0.113.46:8080/TimbrarCFDIV3/services/TimbrarCfdi32";
				break;
			case "control2000":
				// This reuses the HTTPS endpoint, whose value depends on the last timbrarConC2k
				// call of this instance.
				wsdlJava.setEndpoint(endPointCfdiSSL);
				endPointHttp = "http://cfdi.timbrado.example:8080"+"/TimbrarCFDIV3/services/TimbrarCfdi32";
				break;
			default:
			break;
		}

		}
		
		try {

			/*
			 *  Consultamos que tanto saldo hay
			 */
			
			saldo = wsdlJava.consultaSaldoDeTimbres(usuario, password);
	
		} catch (RemoteException e) {
			
			/*
			 * Falló el primer intento, se hace un segundo intento
			 */
			try {
				msjError1 = "Error en el 1er intento: " + e.getMessage().replaceAll("[\n\r\t]", "") + " Y en el 2do intento: ";
				
				// Only a handshake failure stops this query; other SSLException causes are
				// retried, unlike in the stamping methods.
				if (e.getCause() instanceof SSLHandshakeException) {					

					System.out.println("ERROR HANDSHAKE:");
					System.out.println(e.toString());

					/*
					 * Sin una conexión SSL válida no se envían las credenciales
					 */
	
					throw new ExceptionWSDL(2004, "Error de SSL en la conexion con el Servicio de Timbrado: " + e.getMessage(), e.getCause() == null ? e : e.getCause());
				}else{
					/*
					 * Con excepciones de otro tipo se reintenta otra vez por HTTPS
					 */
					wsdlJava.setEndpoint(endPointCfdiSSL);

					// The retry always goes to endPointCfdiSSL, whatever endpoint the switch
					// selected.
					saldo = wsdlJava.consultaSaldoDeTimbres(usuario, password);
				}
				
			} catch (RemoteException errorReintento) {
				
				/*
				 *  Revisamos si el error que nos manda obedece a alguna de las siguientes excpecioens en el 2do intento
				 */
				
				if (errorReintento.getCause() instanceof ConnectException) {
					throw new ExceptionWSDL(2001, msjError1 + "Error en la Conexion de Internet " + errorReintento.getCause().getMessage(), errorReintento.getCause());
				} else if (errorReintento.getCause() instanceof SocketException) {
					throw new ExceptionWSDL(2002, msjError1 + "Problemas en la red local " + errorReintento.getCause().getMessage(), errorReintento.getCause());
				} else if (errorReintento.getCause() instanceof UnknownHostException) {
					throw new ExceptionWSDL(2006, msjError1 + "Host Desconocido " + errorReintento.getCause().getMessage(), errorReintento.getCause());
				} else if (errorReintento.getCause() instanceof SocketTimeoutException) {
					throw new ExceptionWSDL(2003, msjError1 + "Tiempo de Espera Excedido " + errorReintento.getCause().getMessage(), errorReintento.getCause());	
				} else {
					throw new ExceptionWSDL(2004, msjError1 + "Remote Exception " + (errorReintento.getCause() == null ? errorReintento.getMessage() : errorReintento.getCause().getMessage()), errorReintento.getCause() == null ? errorReintento : errorReintento.getCause());
				}
				
			} catch (Exception otroError) {
						if (otroError instanceof ExceptionWSDL){
							throw (ExceptionWSDL) otroError;
						} else {
					// Only the user is included in the message; the password is masked.
					throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.consultaSaldoC2k()" + "(usuario=" + usuario + ", password=****" + ")", otroError.getCause() == null ? otroError : otroError.getCause());
						}
					}
			}  catch (Exception e) {
					throw new ExceptionWSDL(2005, "Exception en TimbrarEnC2K.consultaSaldoC2k()" + "(usuario=" + usuario + ", password=****" + ")", e.getCause() == null ? e : e.getCause());
			}
			
		return saldo;
	}

	
	/* Getters and Setters */
	public String getPreCfdi() {
		return preCfdi;
	}

	public void setPreCfdi(String preCfdi) {
		this.preCfdi = preCfdi;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPac() {
		return pac;
	}

	public void setPac(String pac) {
		this.pac = pac;
	}

	public String getClvC2K() {
		return clvC2K;
	}

	public void setClvC2K(String clvC2K) {
		this.clvC2K = clvC2K;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * The copy runs the constructor again, resetting JVM properties and endPointHttp, and keeps
	 * only the user and password. CFDI, pac, clvC2K and version start empty, and the HTTPS endpoint
	 * starts at its initial value.
	 */
	public TimbradoC2K copiarDatos() {
		TimbradoC2K copia = new TimbradoC2K();
		
		copia.setUsuario(this.usuario);
		copia.setPassword(this.password);
		
		return copia;
	}
	
}
