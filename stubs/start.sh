#!/usr/bin/env bash
# Starts the stand-ins for the altimeter and its bootloader (altimeter.py) and for the firmware
# download site (firmware_site.py), then the program pointed at them through stubs/run (Maven
# profile "stubs"), and ends the stand-ins when the program ends. Arguments go on to Maven.
set -e
cd "$(dirname "$0")/.."
run=stubs/run
mkdir -p $run
if [ ! -f $run/truststore.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=firmware.example \
        -addext subjectAltName=DNS:firmware.example -keyout $run/key.pem -out $run/cert.pem 2>/dev/null
    keytool -importcert -noprompt -alias firmware.example -file $run/cert.pem \
        -keystore $run/truststore.p12 -storetype PKCS12 -storepass stubs-only >/dev/null
fi
echo "127.0.0.1 firmware.example" > $run/hosts
rm -f $run/altimeter
python3 stubs/altimeter.py $run & altimeter=$!
python3 stubs/firmware_site.py $run & site=$!
trap 'kill $altimeter $site 2>/dev/null' EXIT
while [ ! -e $run/altimeter ]; do sleep 0.1; done
mvn -q -Pstubs javafx:run "$@"
