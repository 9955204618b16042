#!/bin/bash
# Build step (mvn generate-sources): unpacks the aar dependencies (classes into target/classes,
# res/ for aapt) and runs Debian's aapt: R.java for com.app.ral, com.app.devlib and every aar's
# package, plus the resource apk and test_config.properties that Robolectric reads.
set -e
T=${1:-$PWD/target}
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
pkgs=com.app.devlib
res=()
for a in $T/aar-deps/*.aar; do
    d=$T/aars/$(basename "$a" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$a" -d "$d"
        # Debian's aapt does not know aapt2's <id name="x"/> shorthand.
        [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qn "$j" -d $T/classes -x 'META-INF/*' > /dev/null 2>&1 || true
    done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs=$pkgs:$p
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/app.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.app.ral
P
