#!/usr/bin/env bash
# Makes the certificate of the stand-in servers (stubs/servers/stubs/StubServer.java) for every name in stubs/hosts;
# the same PKCS12 file is the test JVM's trust store. Usage: tls.sh <output .p12>
set -euo pipefail
out=$1
here=$(dirname "$0")
[ "$out" -nt "$here/hosts" ] && exit 0
rm -f "$out"
san=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", sep, $2; sep = "," }' "$here/hosts")
keytool -genkeypair -alias stubs -keyalg EC -groupname secp256r1 -dname CN=stubs -ext "SAN=$san" -validity 3650 \
	-storetype PKCS12 -keystore "$out" -storepass stubs-tls -keypass stubs-tls
