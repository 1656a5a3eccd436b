#!/usr/bin/env bash
# Stand-in host for the signer: prepares a working folder and starts what the program talks to.
#   bash stubs/start.sh DIR                      prepare DIR, start pcscd and the virtual card
#   bash stubs/start.sh DIR <program arguments>  the same, start the TSA/OCSP/CRL stand-ins and run
#                                                the program in DIR with those arguments
# DIR gets: params.ini, digidoc.ini, xml.ini (shipped in src/main/config), times.ttf, a test PKI in
# pki/ (made here with openssl, never committed), a SoftHSM2 token holding the signer's key and
# certificate (user PIN 1234; its slot id in slot.txt), users/ and log/ (written by the program).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
dir=$1
shift
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
cd "$dir"
export SOFTHSM2_CONF=$dir/softhsm2.conf
module=/usr/lib/softhsm/libsofthsm2.so
pin=1234

for f in params.ini digidoc.ini xml.ini; do
  [ -f $f ] || cp "$top/src/main/config/$f" .
done
[ -f times.ttf ] || cp /usr/share/fonts/truetype/liberation/LiberationSerif-Regular.ttf times.ttf

# Test PKI: a CA whose subject key identifier is the first issuer SignerUtil accepts, a signer, a
# revoked signer, a time-stamping and an OCSP responder certificate; the CA's records in index.txt.
if [ ! -f pki/crl.der ]; then
  rm -rf pki && mkdir -p pki/new && cd pki
  touch index.txt && echo 1000 > serial && echo 1000 > crlnumber
  cat > ca.cnf <<'EOF'
[ca]
default_ca = test_ca
[test_ca]
dir = .
database = index.txt
serial = serial
crlnumber = crlnumber
new_certs_dir = new
certificate = ca.pem
private_key = ca.key
default_md = sha256
default_days = 365
default_crl_days = 30
policy = any
unique_subject = no
copy_extensions = none
[any]
commonName = supplied
organizationName = optional
localityName = optional
stateOrProvinceName = optional
countryName = optional
postalCode = optional
[ca_ext]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = DB:7A:81:B0:F8:7A:5F:67:AA:AE:39:71:15:24:D9:95:6B:6B:9C:50
[signer_ext]
basicConstraints = CA:false
keyUsage = critical, digitalSignature, nonRepudiation, keyEncipherment
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
crlDistributionPoints = URI:http://127.0.0.1:8320/ca.crl
authorityInfoAccess = OCSP;URI:http://127.0.0.1:8319/
[tsa_ext]
basicConstraints = CA:false
keyUsage = critical, digitalSignature
extendedKeyUsage = critical, timeStamping
authorityKeyIdentifier = keyid
[ocsp_ext]
basicConstraints = CA:false
keyUsage = critical, digitalSignature
extendedKeyUsage = OCSPSigning
authorityKeyIdentifier = keyid
EOF
  openssl req -x509 -new -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 \
    -subj "/C=BG/O=Test PKI/CN=Test Operational CA" -config ca.cnf -extensions ca_ext 2>/dev/null
  issue() { # name subject extensions
    openssl req -new -newkey rsa:2048 -nodes -keyout $1.key -out $1.csr -subj "$2" 2>/dev/null
    openssl ca -batch -config ca.cnf -extensions $3 -in $1.csr -out $1.pem -notext 2>/dev/null
    openssl pkcs8 -topk8 -nocrypt -in $1.key -outform DER -out $1.key.der
  }
  issue signer "/C=BG/ST=Sofia/L=Sofia/postalCode=1000/O=Test Company/CN=Ivan Petrov" signer_ext
  issue revoked "/C=BG/ST=Sofia/L=Sofia/postalCode=1000/O=Test Company/CN=Maria Ivanova" signer_ext
  issue tsa "/C=BG/O=Test PKI/CN=Test TSA" tsa_ext
  issue ocsp "/C=BG/O=Test PKI/CN=Test OCSP Responder" ocsp_ext
  openssl pkcs8 -topk8 -nocrypt -in ca.key -outform DER -out ca.key.der
  openssl ca -config ca.cnf -revoke revoked.pem -crl_reason keyCompromise 2>/dev/null
  openssl ca -config ca.cnf -gencrl -out crl.pem 2>/dev/null
  openssl crl -in crl.pem -outform DER -out crl.der
  # the key and certificate for the Windows certificate store stand-in
  openssl pkcs12 -export -in signer.pem -inkey signer.key -name signer -passout pass:$pin -out signer.p12
  cd "$dir"
  rm -rf tokens softhsm2.conf
fi

# The token: SoftHSM2 with each signer's key and certificate under one id, and (for
# signquickfix=yes) the data object <decimal serial>.bin: the PKCS#12 of the same key, password the
# serial in lowercase hex, RSA/ECB/PKCS1Padding-encrypted in 245-byte blocks under the public key.
if [ ! -f softhsm2.conf ]; then
  mkdir -p tokens
  # No SHA-1 or SHA-256 digest on the token (SoftHSM 2.6 skips the first name after "-"): SunPKCS11 kills the
  # session of a cancelled on-token digest, and SoftHSM forgets every object handle once a slot's
  # last session is closed, so the key would be lost after the first file. Digests are made in
  # software instead; signing stays on the token (CKM_SHA1_RSA_PKCS, CKM_SHA256_RSA_PKCS).
  printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\nslots.mechanisms = -CKM_SHA_1,CKM_SHA_1,CKM_SHA256\n' \
    "$dir/tokens" > softhsm2.conf
  softhsm2-util --init-token --free --label signer --so-pin 0000 --pin $pin >/dev/null
  p11() { pkcs11-tool --module $module --login --pin $pin "$@" >/dev/null 2>&1; }
  openssl x509 -in pki/signer.pem -outform DER -out pki/signer.der
  p11 --write-object pki/signer.der --type cert --id 01 --label signer
  p11 --write-object pki/signer.key.der --type privkey --id 01 --label signer --usage-sign --usage-decrypt
  # the revoked signer, for the CRL and OCSP checks
  openssl x509 -in pki/revoked.pem -outform DER -out pki/revoked.der
  p11 --write-object pki/revoked.der --type cert --id 02 --label revoked
  p11 --write-object pki/revoked.key.der --type privkey --id 02 --label revoked --usage-sign --usage-decrypt
  serial=$(openssl x509 -in pki/signer.pem -noout -serial | cut -d= -f2)
  hex=$(echo "$serial" | sed 's/^0*//' | tr A-F a-f)
  dec=$(python3 -c "print(int('$serial', 16))")
  openssl pkcs12 -export -in pki/signer.pem -inkey pki/signer.key -name signer -passout pass:$hex \
    -certpbe PBE-SHA1-3DES -keypbe PBE-SHA1-3DES -macalg sha1 -out pki/quick.p12
  openssl x509 -in pki/signer.pem -noout -pubkey > pki/signer.pub
  rm -rf pki/blocks && mkdir pki/blocks && split -b 245 -d -a 4 pki/quick.p12 pki/blocks/b
  for b in pki/blocks/b*; do
    openssl pkeyutl -encrypt -pubin -inkey pki/signer.pub -pkeyopt rsa_padding_mode:pkcs1 -in $b
  done > pki/quick.bin
  p11 --write-object pki/quick.bin --type data --label "$dec.bin" --private
  softhsm2-util --show-slots | awk '/^Slot /{s=$2} /Label:.*signer/{print s}' > slot.txt
fi

# The reader: pcscd with the vpcd virtual reader (its pid in /run/pcscd/pcscd.pid), and the
# virtual card that holds it (its pid in vcard.pid).
pgrep -x pcscd >/dev/null || pcscd
pgrep -f "stubs/vcard.py" >/dev/null || { setsid nohup python3 "$here/vcard.py" >/dev/null 2>&1 & echo $! > vcard.pid; }

[ $# -gt 0 ] || exit 0

# The time-stamp, OCSP and CRL stand-ins, then the program.
[ -f "$top/target/signer.jar" ] || (cd "$top" && mvn -q -B package -DskipTests)
if ! pgrep -f "standin.Servers $dir" >/dev/null; then
  (setsid nohup java -cp "$top/target/classes:$top/target/lib/*" standin.Servers "$dir" > servers.log 2>&1 &)
  sleep 2
fi
exec java -Dsun.security.smartcardio.library=$(ls /usr/lib/*/libpcsclite.so.1 | head -1) \
  -Djava.security.properties="$here/mscapi.security" -Dwindows.my.file="$dir/pki/signer.p12" \
  -Dwindows.my.password=$pin -jar "$top/target/signer.jar" "$@"
