/*
 * Sends a cancellation request for a UUID to a remote SOAP service, choosing the host from a short
 * name and retrying on a second endpoint when the first call fails. Callers fill the request
 * fields through the setters, then call cancelarEnC2k. It resolves the http endpoints, derives
 * https ones on port 8443, points both generated proxies at the first one, and dispatches to the
 * traditional flow or the Quadrum flow. The endpoint fields are instance state that each call
 * rewrites and both flows read. Failures are reported as ExceptionWSDL with codes 2001 to 2006,
 * and the constructor sets JVM-wide truststore and proxy properties.
 */
package com.c2k.wsdls;

import com.c2k.contextos.DiccionarioSingleton;
import com.c2k.exceptiones.ExceptionWSDL;
import com.c2k.firmar.CoreOpenSSL;
import com.c2k.utils.files.B64Converter;
import com.c2k.utils.log.Bitacora;

import control2000.CancelarCFDIV3.CancelarCfdi32Proxy;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class CancelarEnC2K
{
  /**
   * Request fields sent unchanged on every attempt. They start empty rather than null, so the
   * error messages built in the catch blocks print empty text for any setter never called.
   */
  private String          signature             = "";
  private String          usuario               = "";
  private String          password              = "";
  private String          uuid                  = "";
  private String          rfcEmisor             = "";
  private String          version               = "";

  /**
   * Has no initializer, so it stays null until setJsoncancelacion is called, and both flows pass
   * that null to the service.
   */
  private String          jsoncancelacion;

  /**
   * Proxy for the traditional service. Its endpoint is set at the start of every cancelarEnC2k
   * call and again before the retry, so a later call does not depend on the value an earlier call
   * left behind.
   */
  private CancelarCfdi32Proxy  wsdlJava         = new CancelarCfdi32Proxy();

  /**
   * Second proxy, used only when the service name contains quadrum. It reads the same endpoint
   * fields as wsdlJava.
   */
  private quadrum.wsdl.cancelacion.CancelarCfdi32Proxy  quadrum         = new quadrum.wsdl.cancelacion.CancelarCfdi32Proxy();
  
  /**
   * Defaults until cancelarEnC2k reassigns them. endPointHttp2 is reassigned only in the null-name
   * branch, and to this same value, so the retry host stays cfdi.timbrado.example on port 8080 for
   * every call.
   */
  private String          endPointHttp1         = "http://servicios.timbrado.example:8080/TimbrarCFDIV3/services/CancelarCfdi32";
  private String          endPointHttp2         = "http://cfdi.timbrado.example:8080/TimbrarCFDIV3/services/CancelarCfdi32";

  /**
   * The https pair is recomputed from the http pair on each call, so these initial values only
   * matter before the first call.
   */
  private String          endPointCfdiSSL1      = "https://servicios.timbrado.example:8443/TimbrarCFDIV3/services/CancelarCfdi32";
  private String          endPointCfdiSSL2      = "https://cfdi.timbrado.example:8443/TimbrarCFDIV3/services/CancelarCfdi32";

  public CancelarEnC2K()
  {
    try
    {
      // The path is relative, so it resolves against the process working directory. The printed
      // absolute path shows which file the JVM will look for.
      File archivo = new File("C2kTareas_lib" + File.separator + "cacerts.jks");
      System.out.println(archivo.getAbsolutePath());
      // These are JVM-wide system properties, so they affect every later TLS connection in the
      // process that uses the default truststore, not only the calls made here.
      System.setProperty("javax.net.ssl.trustStore", "C2kTareas_lib" + File.separator + "cacerts.jks");
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

      // Only the http.* proxy properties are set, so https connections get no proxy from here. Any
      // exception, such as one from the singleton, is printed and swallowed, and construction
      // still succeeds.
      if (DiccionarioSingleton.getUnicaInstancia().isUseProxy())
      {
        System.setProperty("http.proxyHost", DiccionarioSingleton.getUnicaInstancia().getIp());
        System.setProperty("http.proxyPort", DiccionarioSingleton.getUnicaInstancia().getPuerto());
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Resolves the endpoints from wsdl, runs one of the two cancellation flows and returns the
   * service's response string. test selects the test operation, while cer, key, passwordKey and
   * imprimirTraza are used only by the Quadrum flow.
   */
  public String cancelarEnC2k(boolean test, String wsdl, boolean imprimirTraza, String cer, String key, String passwordKey) throws ExceptionWSDL
  {
    String timbre = "";

    String cancelacionc2k = "/TimbrarCFDIV3/services/CancelarCfdi32";
    String cancelacionquadrum = "/timbradoQuadrum/CancelarCfdi32";
    try
    {
      if (wsdl != null)
      {
        // A value that matches no case leaves endPointHttp1 as it was: either the field default or
        // the value set by an earlier call on this instance.
        switch (wsdl)
        {
          case "control2000":
          {
            endPointHttp1 = "http://cfdi.timbrado.example:8080" + cancelacionc2k;
            break;
          }
          case "localhost":
          {
            endPointHttp1 = "http://pruebas.timbrado.example:8080" + cancelacionc2k;
            break;
          }
          case "centos46":
          {
            endPointHttp1 = "http://203.0.113.46:8080" + cancelacionc2k;
            break;
          }
          case "servicios2000":
          {
            endPointHttp1 = "http://servicios.timbrado.example:8080" + cancelacionc2k;
            break;
          }
          case "variostests":
          {
            endPointHttp1 = "http://respaldos.timbrado.example:8080" + cancelacionc2k;
            break;
          }
          case "quadrum":
          {
            endPointHttp1 = "http://alterno.timbrado.example:8080" + cancelacionquadrum;
            break;
          }
          case "quadrumlocal":
          {
            endPointHttp1 = "http://localhost:8080" + cancelacionquadrum;
            break;
          }
        }
      }
      else
      {
        // A null name selects the default pair, so the first attempt goes to servicios and the
        // retry goes to cfdi.
        endPointHttp1 = "http://servicios.timbrado.example:8080" + cancelacionc2k;
        endPointHttp2 = "http://cfdi.timbrado.example:8080" + cancelacionc2k;
      }

      endPointCfdiSSL1 = endPointHttp1.replace("http", "https").replace("8080", "8443");

      endPointCfdiSSL2 = endPointHttp2.replace("http", "https").replace("8080", "8443");

      // Both proxies point at the first https endpoint before dispatch, so whichever flow runs
      // starts on SSL1.
      wsdlJava.setEndpoint(endPointCfdiSSL1);
      quadrum.setEndpoint(endPointCfdiSSL1);
      
      Bitacora.escribeLog("WSDL AL QUE ESTA INTENTANDO ENTRAR ->" + endPointHttp1);
      Bitacora.escribeLog("ES DE PRUEBA ->" + test);

      // quadrum and quadrumlocal both contain the substring and take the Quadrum flow. Every other
      // value, including null and unmatched names, takes the traditional flow.
      if(wsdl!= null && wsdl.contains("quadrum"))
      {
        Bitacora.escribeLog("ENTRO A CANCELAR CON EL WS DE QUADRUM");
        timbre = cancelacionQuadrum(test, imprimirTraza, cer, key, passwordKey);
      }
      else
      {
        Bitacora.escribeLog("ENTRO A CANCELAR CON EL WS DE C2K");
        timbre = cancelacionTradicional(test, imprimirTraza, cer, key, passwordKey);
      }
    }
    catch (ExceptionWSDL e)
    {
      throw e;
    }
    catch (Exception e)
    {
    	Bitacora.escribeError("ERROR AL INTENTAR CANCELAR. Detalle: ");
    	Bitacora.escribeError(e.toString());
      // The cause is unwrapped when present. The password is masked, while the other request
      // fields are written into the message.
      throw new ExceptionWSDL(2005, "Exception en CancelarEnC2K.cancelarEnC2k(" + "boolean=" + test + ")(" + "signature=" + signature + ", usuario=" + usuario + ", password=" + "****" + ", uuid=" + uuid + ", rfcEmisor=" + rfcEmisor + ", version=" + version + ")", (e.getCause() == null ? e : e.getCause()));
      
    }

    return timbre;
  }

  /**
   * Calls SSL1, and on any RemoteException retries once on SSL2. A failed retry is then classified
   * by its cause.
   */
  public String cancelacionTradicional(boolean test, boolean imprimirTraza, String cer, String key, String passwordKey) throws ExceptionWSDL
  {
    String timbre = "";

    try
    {
      Bitacora.escribeLog("ENDPOINT 1 ->" + endPointCfdiSSL1);
      if (test)
      {
        // The first attempt passes "true" as the sixth argument, while both retries pass an empty
        // string there.
        timbre = wsdlJava.cancelaCfdiTest(signature, uuid, usuario, password, rfcEmisor, "true", "", getJsoncancelacion(), version);
      }
      else
      {
        timbre = wsdlJava.cancelaCfdi(signature, uuid, usuario, password, rfcEmisor, "true", "", getJsoncancelacion(), version);
      }
    }
    catch (RemoteException e)
    {
      // Second attempt over https on the alternate endpoint
      try
      {
        Bitacora.escribeLog("INTENTO HTTP ->" + endPointHttp1);
        Bitacora.escribeError("Error en el primer intento de cancelación SSL. Detalle:");
        Bitacora.escribeError(e.toString());

        // An SSL cause and any other cause lead to the same step: wsdlJava switches to SSL2 and
        // retries, so this check only chooses which branch logs and runs it.
        if ((e.getCause() instanceof SSLHandshakeException) || (e.getCause() instanceof SSLException))
        {
          Bitacora.escribeLog("INTENTO 2 ->" + endPointCfdiSSL2);
          // The endpoint change stays on the proxy, but the next cancelarEnC2k call resets it to
          // SSL1.
          wsdlJava.setEndpoint(endPointCfdiSSL2);

          if (test)
          {
            timbre = wsdlJava.cancelaCfdiTest(signature, uuid, usuario, password, rfcEmisor, "", "", getJsoncancelacion(), version);
          }
          else
          {
            timbre = wsdlJava.cancelaCfdi(signature, uuid, usuario, password, rfcEmisor, "", "", getJsoncancelacion(), version);
          }
        }
        else
        {
          wsdlJava.setEndpoint(endPointCfdiSSL2);
          if (test)
          {
            timbre = wsdlJava.cancelaCfdiTest(signature, uuid, usuario, password, rfcEmisor, "", "", getJsoncancelacion(), version);
          }
          else
          {
            timbre = wsdlJava.cancelaCfdi(signature, uuid, usuario, password, rfcEmisor, "", "", getJsoncancelacion(), version);
          }
        }
      }
      catch (RemoteException e2)
      {
        Bitacora.escribeError("Error en el segundo intento de cancelación. Detalle:");
        Bitacora.escribeError(e2.toString());
        
        // ConnectException is a subclass of SocketException, so it is tested first to yield 2001
        // rather than 2002. UnknownHostException and SocketTimeoutException are not
        // SocketException subclasses, so they reach their own checks.
        if (e2.getCause() instanceof ConnectException)
        {
          throw new ExceptionWSDL(2001, "Error en la Conexion de Internet " + e2.getCause().getMessage(), e2.getCause());
        }
        if (e2.getCause() instanceof SocketException)
        {
          throw new ExceptionWSDL(2002, "Problemas en la red local " + e2.getCause().getMessage(), e2.getCause());
        }
        if (e2.getCause() instanceof UnknownHostException)
        {
          throw new ExceptionWSDL(2006, "Host Desconocido " + e2.getCause().getMessage(), e2.getCause());
        }

        if (e2.getCause() instanceof SocketTimeoutException)
        {
          throw new ExceptionWSDL(2003, "Tiempo de Espera Excedido " + e2.getCause().getMessage(), e2.getCause());
        }

        // Any other cause, or no cause, becomes 2004, using the cause's message when there is one.
        throw new ExceptionWSDL(2004, "Remote Exception " + (e2.getCause() == null ? e2.getMessage() : e2.getCause().getMessage()), (e2.getCause() == null ? e2 : e2.getCause()));
      }
      catch (Exception e2)
      {
    	Bitacora.escribeError("Error general en cancelación. Detalle:");
    	Bitacora.escribeError(e2.toString());

        if (e2 instanceof ExceptionWSDL)
        {
          throw (ExceptionWSDL) e2;
        }
        throw new ExceptionWSDL(2005, "Exception en CancelarEnC2K.cancelarEnC2k(" + "boolean=" + test + ")(" + "signature=" + signature + ", usuario=" + usuario + ", password=" + "****" + ", uuid=" + uuid + ", rfcEmisor=" + rfcEmisor + ", version=" + version + ")", (e2.getCause() == null ? e2 : e2.getCause()));
      }
    }
    return timbre;
  }
  
  /**
   * Follows the traditional flow, but first turns the certificate and key into PEM text sent as
   * the sixth and seventh arguments. It also handles an SSL failure differently.
   */
  private String cancelacionQuadrum(boolean test, boolean imprimirTraza, String cer, String key, String passwordKey) throws ExceptionWSDL
  {
    String timbre = "";
    // Declared outside the try so the retries reuse the values built for the first attempt.
    String cerpem = "";
    String keypem = "";
    
    try
    {
      cerpem = generarCerPem(cer);
      keypem = generarKeyPem(key, passwordKey);
      if (test)
      {
        timbre = quadrum.cancelaCfdiTest(signature, uuid, usuario, password, rfcEmisor, cerpem, keypem, getJsoncancelacion(), version);
      }
      else
      {
        timbre = quadrum.cancelaCfdi(signature, uuid, usuario, password, rfcEmisor, cerpem, keypem, getJsoncancelacion(), version);
      }
    }
    catch (RemoteException e)
    {
      try
      {
        if(imprimirTraza)
        {
          e.printStackTrace();
        }

        // On an SSL cause the retry targets SSL1, the same endpoint as the first attempt. Even a
        // successful result is delivered by throwing an ExceptionWSDL that carries timbre, which
        // the catch below rethrows unchanged.
        if ((e.getCause() instanceof SSLHandshakeException) || (e.getCause() instanceof SSLException))
        {
          quadrum.setEndpoint(endPointCfdiSSL1);

          if (test)
          {
            timbre = quadrum.cancelaCfdiTest(signature, uuid, usuario, password, rfcEmisor, cerpem, keypem, getJsoncancelacion(), version);
          }
          else
          {
            timbre = quadrum.cancelaCfdi(signature, uuid, usuario, password, rfcEmisor, cerpem, keypem, getJsoncancelacion(), version);
          }
          throw new ExceptionWSDL("Se ha tenido que conectar al Servicio de Timbrado con http y no https, debido a:" + e.getMessage(), e, timbre);
        }
        else
        {
          // Any other remote cause switches the proxy to SSL2, and a successful retry returns
          // normally.
          quadrum.setEndpoint(endPointCfdiSSL2);
          if (test)
          {
            timbre = quadrum.cancelaCfdiTest(signature, uuid, usuario, password, rfcEmisor, cerpem, keypem, getJsoncancelacion(), version);
          }
          else
          {
            timbre = quadrum.cancelaCfdi(signature, uuid, usuario, password, rfcEmisor, cerpem, keypem, getJsoncancelacion(), version);
          }
        }
      }
      catch (RemoteException e2)
      {
        if (e2.getCause() instanceof ConnectException)
        {
          throw new ExceptionWSDL(2001, "Error en la Conexion de Internet " + e2.getCause().getMessage(), e2.getCause());
        }
        if (e2.getCause() instanceof SocketException)
        {
          throw new ExceptionWSDL(2002, "Problemas en la red local " + e2.getCause().getMessage(), e2.getCause());
        }
        if (e2.getCause() instanceof UnknownHostException)
        {
          throw new ExceptionWSDL(2006, "Host Desconocido " + e2.getCause().getMessage(), e2.getCause());
        }

        if (e2.getCause() instanceof SocketTimeoutException)
        {
          throw new ExceptionWSDL(2003, "Tiempo de Espera Excedido " + e2.getCause().getMessage(), e2.getCause());
        }

        throw new ExceptionWSDL(2004, "Remote Exception " + (e2.getCause() == null ? e2.getMessage() : e2.getCause().getMessage()), (e2.getCause() == null ? e2 : e2.getCause()));
      }
      catch (Exception e2)
      {
        if (e2 instanceof ExceptionWSDL)
        {
          throw (ExceptionWSDL) e2;
        }
        throw new ExceptionWSDL(2005, "Exception en CancelarEnC2K.cancelarEnC2k(" + "boolean=" + test + ")(" + "signature=" + signature + ", usuario=" + usuario + ", password=" + "****" + ", uuid=" + uuid + ", rfcEmisor=" + rfcEmisor + ", version=" + version + ")", (e2.getCause() == null ? e2 : e2.getCause()));
      }
    }

    catch (Exception e)
    {
      throw new ExceptionWSDL(2005, "Exception en CancelarEnC2K.cancelarEnC2k(" + "boolean=" + test + ")(" + "signature=" + signature + ", usuario=" + usuario + ", password=" + "****" + ", uuid=" + uuid + ", rfcEmisor=" + rfcEmisor + ", version=" + version + ")", (e.getCause() == null ? e : e.getCause()));
    }

    return timbre;
  }
  
  /**
   * Has CoreOpenSSL write a PEM file from the certificate input, then returns that file's contents
   * encoded by B64Converter.encodeFile. Any failure propagates and becomes 2005 in
   * cancelacionQuadrum.
   */
  private String generarCerPem(String cer) throws Exception
  {
	    CoreOpenSSL core = new CoreOpenSSL();
	    B64Converter converter = new B64Converter();
	    String createdpempath = core.creaPemFromCer(cer);
	    return converter.encodeFile(new File(createdpempath));
  }
  
  /**
   * Same as generarCerPem but for the private key, with its password passed to CoreOpenSSL.
   */
  private String generarKeyPem(String key, String password) throws Exception
  {
    CoreOpenSSL core = new CoreOpenSSL();
    B64Converter converter = new B64Converter();
    String createdpempath = core.creaPemFromKey(key, password);
    return converter.encodeFile(new File(createdpempath));
  }

  public String getSignature()
  {
    return signature;
  }

  public void setSignature(String signature)
  {
    this.signature = signature;
  }

  public String getUsuario()
  {
    return usuario;
  }

  public void setUsuario(String usuario)
  {
    this.usuario = usuario;
  }

  /**
   * Returns the plain password; only the error messages mask it.
   */
  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getUuid()
  {
    return uuid;
  }

  public void setUuid(String uuid)
  {
    this.uuid = uuid;
  }

  public String getRfcEmisor()
  {
    return rfcEmisor;
  }

  public void setRfcEmisor(String rfcEmisor)
  {
    this.rfcEmisor = rfcEmisor;
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public String getJsoncancelacion()
  {
    return jsoncancelacion;
  }

  public void setJsoncancelacion(String jsoncancelacion)
  {
    this.jsoncancelacion = jsoncancelacion;
  }

  public CancelarCfdi32Proxy getWsdlJava()
  {
    return wsdlJava;
  }

  /**
   * A replacement proxy still receives the right endpoints, because cancelarEnC2k sets them on
   * whatever instance is held when the call is made.
   */
  public void setWsdlJava(CancelarCfdi32Proxy wsdlJava)
  {
    this.wsdlJava = wsdlJava;
  }

}
