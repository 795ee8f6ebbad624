#!/usr/bin/env bash
# Lo que Maven no hace solo (lo llama pom.xml en generate-sources): trae Capacitor de npm,
# desarma los AAR copiados en target/aar (sus clases van a target/classes) y enlaza los
# recursos con el aapt de Debian; el apk y el manifiesto quedan anotados para Robolectric.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target
RES=()
PAQUETES=
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 no acepta <id name=".."/> en values.xml.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
    RES+=(-S "$d/res")
    PAQUETES+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
mkdir -p $T/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S $CAP/res "${RES[@]}" -A $CAP/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android --extra-packages "${PAQUETES#:}" -J $T/r -F $T/app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zenlarix.guiatcp\n' \
  "$PWD/$T/app.apk" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
