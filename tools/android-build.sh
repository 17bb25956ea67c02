#!/usr/bin/env bash
# Run by Maven (antrun, initialize phase): Maven has no Android packaging, so this unpacks the AARs
# that Maven copied to target/aar, links the resources with Debian's aapt, writes the file that
# lets Robolectric find them, and makes the local TLS keystore for the server stand-in.
# Usage: android-build.sh <keystore path>
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# A new machine gets Debian's aapt, the framework resources it links against, and unzip.
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res=()
for aar in "$T"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    # aapt v1 does not know the aapt2 shorthand <id name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
  fi
  # Test-only AARs (androidx.test, brought by Robolectric) go on the test class path alone.
  case $(basename "$dir") in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
  --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.cardview:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.briretix.app
EOF

keystore=$1
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias patrol -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$keystore" -storepass changeit -keypass changeit -dname CN=patrol.example \
    -ext SAN=dns:guard-service.example,dns:scanserver.example,dns:patrol.example,dns:updates.example
fi
