#!/bin/bash
# Generates R.java for the app and every AAR with resources, and the resource package Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target; AARS=../libs/target/aars
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
RES=(-S ../src/main/res); PKGS=(app.common app.core.common app.base.common)
[ -d ../src/main/assets ] && RES+=(-A ../src/main/assets)
for d in $AARS/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] && PKGS+=("$p")
done
ASSETS=(); [ -d ../src/main/assets ] && ASSETS=(-A ../src/main/assets)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.melledor.hippo
P
