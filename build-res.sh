#!/bin/bash
# Run by the build (exec-maven-plugin, generate-sources): unpacks the AARs that Maven copied to
# target/aar and target/test-aar onto the class paths, and runs aapt for R and target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/aar-x $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=()
jar() { unzip -qq -o "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; } # 11: nothing in META-INF
unpack() { # $1 = aar, $2 = class folder
    local d=$T/aar-x/$(basename "$1" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qq -o "$1" -d "$d"
    [ -f "$d/classes.jar" ] && jar "$d/classes.jar" "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && jar "$j" "$2"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
    return 0
}
for a in $T/aar/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aar/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "${assets[@]}" \
    -J $T/generated-sources/r --extra-packages "$extra" -F $T/app.ap_
rm -f $T/generated-sources/r/kz/obrilia/app/Manifest.java # the app keeps its own Manifest class
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
P
