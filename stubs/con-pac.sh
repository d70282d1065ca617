#!/usr/bin/env bash
# Corre un comando con el PAC simulado (stand-in del servidor del proveedor) levantado en 127.0.0.1:8443.
# Crea el par de llaves del PAC y el almacén de confianza C2kTareas_lib/cacerts.jks (clave changeit),
# levanta stubs/PacSimulado.java, espera a que responda, corre el comando, lo detiene y sale con el
# estado del comando. Uso, desde la raíz del proyecto: bash stubs/con-pac.sh mvn -B test
set -u
cd "$(dirname "$0")/.."
command -v openssl >/dev/null || { apt-get update -qq && apt-get install -y -qq openssl >/dev/null; }

rm -f stubs/pac.p12 stubs/pac.crt C2kTareas_lib/cacerts.jks
keytool -genkeypair -alias pac -keyalg RSA -keysize 2048 -validity 365 -dname CN=timbrado.example \
  -ext SAN=dns:localhost,dns:cfdi.timbrado.example,dns:servicios.timbrado.example,dns:pruebas.timbrado.example,dns:quadrum.timbrado.example,dns:alterno.timbrado.example,ip:127.0.0.1 \
  -keystore stubs/pac.p12 -storetype PKCS12 -storepass changeit 2>/dev/null || exit 1
keytool -exportcert -alias pac -keystore stubs/pac.p12 -storepass changeit -file stubs/pac.crt 2>/dev/null || exit 1
keytool -importcert -noprompt -alias pac -file stubs/pac.crt -keystore C2kTareas_lib/cacerts.jks -storetype JKS -storepass changeit 2>/dev/null || exit 1

java stubs/PacSimulado.java stubs/pac.p12 stubs/usuarios.txt &
pid=$!
for _ in $(seq 120); do
  (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null && break
  kill -0 $pid 2>/dev/null || { echo "El PAC simulado no arrancó" >&2; exit 1; }
  sleep 0.5
done

"$@"
estado=$?
kill $pid
wait $pid 2>/dev/null
exit $estado
