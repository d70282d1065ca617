import com.c2k.exceptiones.ExceptionWSDL;
import com.c2k.wsdls.CancelarEnC2K;
import com.c2k.wsdls.TimbradoC2K;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ejemplo de uso de la biblioteca, como la usa el programa de tareas: timbra un CFDI, consulta el saldo
 * y cancela el UUID timbrado.
 * Uso: java EjemploC2K.java wsdl usuario password cfdi.xml archivo.cer archivo.key passwordKey
 */
public class EjemploC2K {

	public static void main(String[] args) throws Exception {
		String wsdl = args[0];
		String cfdi = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8);

		try {
			TimbradoC2K timbrado = new TimbradoC2K();
			timbrado.setUsuario(args[1]);
			timbrado.setPassword(args[2]);
			timbrado.setPreCfdi(cfdi);
			timbrado.setVersion("4.0");
			String timbre = timbrado.timbrarConC2k(false, wsdl, false);
			System.out.println("CFDI timbrado:\n" + timbre);
			System.out.println("Saldo de timbres: " + timbrado.consultaSaldoC2k(wsdl));

			CancelarEnC2K cancelacion = new CancelarEnC2K();
			cancelacion.setUsuario(args[1]);
			cancelacion.setPassword(args[2]);
			cancelacion.setUuid(buscar("UUID=\"([^\"]+)\"", timbre));
			cancelacion.setRfcEmisor(buscar("Emisor[^>]*Rfc=\"([^\"]+)\"", cfdi));
			cancelacion.setVersion("4.0");
			System.out.println("Acuse de cancelacion:\n" + cancelacion.cancelarEnC2k(false, wsdl, false, args[4], args[5], args[6]));
		} catch (ExceptionWSDL e) {
			System.out.println("Error " + e.getCodigo() + ": " + e.getMessage());
			System.exit(1);
		}
	}

	private static String buscar(String patron, String texto) {
		Matcher m = Pattern.compile(patron).matcher(texto);
		return m.find() ? m.group(1) : "";
	}
}
