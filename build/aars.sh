#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars, then runs aapt to make
# R for the program and every support library, and the resource package that Robolectric loads.
set -euo pipefail
framework=$1
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=() packages=()
jar_into_classes() { unzip -qo "$1" -x 'META-INF/*' -d "$t/classes" || [ $? = 11 ]; }  # 11: nothing matched -x
for aar in "$t"/aars/*.aar; do
    d=${aar%.aar}
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
    fi
    if [ -f "$d/classes.jar" ]; then jar_into_classes "$d/classes.jar"; fi
    if [ -d "$d/libs" ]; then
        for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then jar_into_classes "$j"; fi; done
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res_args+=(-S "$d/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" -A "$top/src/main/assets" \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zenrimex.core
PROPS
