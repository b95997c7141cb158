#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun at generate-sources):
# unpacks the AARs' classes onto the class path, links the app's and the libraries'
# resources with aapt2 into target/resources.ap_ and R classes, writes Robolectric's
# test_config.properties, and makes the stand-in server's hosts file and certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AAPT2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
TARGET_SDK=${TARGET_SDK:-35}
stamp=$T/android.stamp
newest=$(find pom.xml build src/main/res src/main/AndroidManifest.xml -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$newest" ]; then echo "android: up to date"; exit 0; fi

rm -rf $T/aar/x $T/aar/res $T/generated-sources/r
mkdir -p $T/aar/x $T/aar/res $T/classes $T/test-classes $T/generated-sources/r $T/stubs
packages=()
unpack_jar() { # jar, destination
  unzip -qo "$1" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*'
}
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  [ -f "$T/aar/main/$name.aar" ] || dest=$T/test-classes
  x=$T/aar/x/$name
  mkdir -p "$x"; unzip -qo "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unpack_jar "$x/classes.jar" "$dest"
  for j in "$x"/libs/*.jar; do [ -f "$j" ] && unpack_jar "$j" "$dest"; done
  pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    "$AAPT2" compile --dir "$x/res" -o "$T/aar/res/$name.zip"
    packages+=("$pkg")
  fi
done

# aapt2 cannot read android-all 35's resources.arsc, and Debian's framework-res.apk (API 29) lacks
# android:lStar, which androidx.core uses; given both with -I, aapt2 mixes up the framework's enum and
# flag attributes. Linking against the API 31 table alone (same public ids) works.
fw31=$T/tools/framework-31.zip
if [ ! -f "$fw31" ]; then
  mkdir -p $T/tools/fw31 && unzip -qo $T/tools/android-all-12-robolectric-7732740.jar resources.arsc AndroidManifest.xml -d $T/tools/fw31
  (cd $T/tools/fw31 && zip -q0 ../framework-31.zip resources.arsc AndroidManifest.xml)
fi
"$AAPT2" compile --dir src/main/res -o $T/aar/res/app.zip
libs=(); for z in $T/aar/res/*.zip; do [ "$z" = $T/aar/res/app.zip ] || libs+=(-R "$z"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
"$AAPT2" link -I "$fw31" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --no-version-vectors --min-sdk-version 26 --target-sdk-version "$TARGET_SDK" \
  --java $T/generated-sources/r --extra-packages "$extra" "${libs[@]}" -R $T/aar/res/app.zip \
  -o $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
top=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/$T/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=cz.dalvovan.mobile
PROPS

# the stand-in server answers for service.example on this machine (any loopback address; the
# stand-in binds where the name points), with its own certificate
[ -f $T/stubs/hosts ] || echo "127.0.0.1 service.example" > $T/stubs/hosts
if [ ! -f $T/stubs/truststore.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
    -ext SAN=dns:service.example -keystore $T/stubs/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore $T/stubs/server.p12 -storepass changeit -file $T/stubs/server.cer
  keytool -importcert -noprompt -alias stub -file $T/stubs/server.cer -keystore $T/stubs/truststore.p12 \
    -storetype PKCS12 -storepass changeit
fi
touch "$stamp"
