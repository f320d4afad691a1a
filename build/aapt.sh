#!/usr/bin/env bash
# Makes R (and Manifest) with Debian's aapt from src/main/res and the AARs' res, unpacks the AARs'
# classes into target/classes, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1; target=$2; gen=$3
work=$target/aar-unpacked
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
resargs=(); pkgs=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/$name"
  unzip -qo "$aar" -d "$work/$name"
  dest=$target/classes; case $name in androidx.test.*) dest=$target/test-classes;; esac
  [ -f "$work/$name/classes.jar" ] && unzip -qo "$work/$name/classes.jar" -d "$dest"
  [ -d "$work/$name/res" ] && resargs+=(-S "$work/$name/res")
  if [ -s "$work/$name/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# aapt refuses non-ASCII asset names (sounds/español): it skips them, and they are added after, uncompressed.
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --ignore-assets '!.svn:!.git:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*.scc:*~:!español' \
  ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
LC_ALL=C.UTF-8 jar --update --no-compress --no-manifest --file "$target/resources.ap_" -C "$base/src/main" assets/sounds/español
# The committed Manifest.java is the one aapt writes; keep the committed copy.
find "$gen" -name Manifest.java -delete
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=es.dravonix.app.juasapplive
PROPS
# A certificate for the gateway stand-in (wss://ast3.voiceapp.example:9443) that the test JVM trusts.
tls=$target/stubs
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -keystore "$tls/gateway.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias gateway -keyalg RSA -keysize 2048 -validity 3650 -dname CN=ast3.voiceapp.example \
    -ext SAN=dns:ast3.voiceapp.example,dns:hasip.voiceapp.example >/dev/null 2>&1
  keytool -exportcert -keystore "$tls/gateway.p12" -storepass changeit -alias gateway -file "$tls/gateway.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$tls/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias gateway -file "$tls/gateway.cer" >/dev/null 2>&1
fi
