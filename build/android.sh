#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven resolves AARs but puts none on a class path: this unpacks each
# one, puts its classes on the main (or, for test-only AARs, the test) class path, and runs Debian's aapt
# over the project's and every AAR's resources, giving an R class for each package and the resource apk
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}
if [ -f $t/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer $t/resources.ap_)" ]; then
    exit 0
fi
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
pkgs=()
for f in $t/aar/test/*.aar; do
    n=$(basename "$f" .aar)
    d=$t/aar/x/$n
    unzip -q -o "$f" -d "$d"
    out=$t/test-classes
    [ -f "$t/aar/main/$n.aar" ] && out=$t/classes
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -s -d :)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.velrotor.album
PROPS
