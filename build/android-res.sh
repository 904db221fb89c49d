#!/usr/bin/env bash
# Makes every R class and the resource table with Debian's aapt, puts the AARs' classes on the
# class path, makes the local servers' certificate and tells Robolectric where the resources are.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
libres=$target/aar-res
mkdir -p "$gen" "$libres" "$target/classes"

resdirs=() packages=()
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aar/$name/
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  [ -d "$aar"res ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  packages+=("$pkg")
  if [ ! -d "$libres/$name" ]; then
    # aapt v1 reads these AAR resources only after three textual fixes, made in this copy
    cp -r "$aar"res "$libres/$name"
    find "$libres/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$libres/$name" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  resdirs+=(-S "$libres/$name")
done

rm -f "$target/classes/module-info.class"
unzip -p "$target/test-aar/monitor.aar" classes.jar > "$target/test-aar/monitor-classes.jar"

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${resdirs[@]}" "${assets[@]}" --extra-packages "$extra" \
  -I "$framework" -F "$target/resources.ap_"

# The local servers of stubs/ speak HTTPS with a self-signed certificate for 127.0.0.1
certs=$target/stubs
if [ ! -f "$certs/truststore.p12" ]; then
  mkdir -p "$certs"
  keytool -genkeypair -alias local -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext san=ip:127.0.0.1,dns:localhost -keystore "$certs/keystore.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias local -keystore "$certs/keystore.p12" -storepass changeit \
    -file "$certs/local.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias local -file "$certs/local.cer" -keystore "$certs/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=nl.renmelix.wk2014_base
PROPS
