#!/usr/bin/env bash
# Unpacks each aar that Maven copied to the build dir: its classes join target/classes (the test
# ones target/test-classes), its res and assets go, with the app's, to Debian's aapt, which makes
# the app's R, one R per library package and the resources.ap_ that Robolectric reads.
# Usage: aapt.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
unpack() { # <aar> <dir> <classes dir>
    rm -rf "$2" && mkdir -p "$2" "$3"
    (cd "$2" && jar xf "$1")
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$3" && jar xf "$jar")
    done
    rm -rf "$3/META-INF"
}
res=(-S "$base/src/main/res")
packages=()
mkdir -p "$out/generated-sources/r" "$out/assets"
for aar in "$out"/aar-files/*.aar; do
    lib="$out/aar/$(basename "$aar" .aar)"
    unpack "$aar" "$lib" "$out/classes"
    [ -d "$lib/res" ] && res+=(-S "$lib/res")
    [ -d "$lib/assets" ] && cp -r "$lib/assets/." "$out/assets/"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
for aar in "$out"/test-aar-files/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$out/test-aar/$(basename "$aar" .aar)" "$out/test-classes"
done
aapt package -f -m --auto-add-overlay \
    -J "$out/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res[@]}" \
    -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_"
# The app holds its own Manifest class (the permission it declares): aapt's copy would clash.
rm -f "$out/generated-sources/r/ar/com/zalmeza/tangotaxips/Manifest.java"
