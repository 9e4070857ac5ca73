#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the Android libraries (aar) that copy-dependencies put in
# target/aar, makes R with Debian's aapt from the app's res and theirs, and writes the file that tells
# Robolectric where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
aar=target/aar
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res)
paquetes=()
for f in "$aar"/*.aar; do
    d="${f%.aar}"
    if [ ! -f "$d/.hecho" ] || [ ! -f target/classes/.aar ]; then
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
        # aapt v1 does not know the <id name="x"/> tag
        [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        touch "$d/.hecho"
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    paquete=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -s "$d/R.txt" ] && [ "$paquete" != androidx.viewpager ]; then
        paquetes+=("$paquete")
    fi
done
touch target/classes/.aar
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ ${extra:+--extra-packages "$extra"}
mkdir -p target/classes/com/android/tools src/main/assets
cat > target/classes/com/android/tools/test_config.properties <<FIN
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.valbedex.biosim
FIN
