#!/usr/bin/env bash
# Build step (run by Maven before compiling): puts every AAR's classes on the class path and builds
# the resource table with Debian's aapt, together with an R class for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of AARs, $2: class output folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$T/aar-unpacked/$name"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack "$T/aar/main" "$T/classes"
if [ -d "$T/aar/test" ]; then unpack "$T/aar/test" "$T/test-classes"; fi

# Library resources, rewritten for aapt 10: no <id name=".."/> shorthand, no android:lStar (API 31).
packages=()
res_args=(-S src/main/res)
for dir in "$T"/aar-unpacked/*; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    [ -d "$dir/res" ] || continue
    copy="$T/aar-res/$(basename "$dir")"
    rm -rf "$copy" && mkdir -p "$copy" && cp -r "$dir/res/." "$copy/"
    find "$copy" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar/d' {} +
    res_args+=(-S "$copy")
done

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$extra"
# The app's own R.java is checked in.
rm -f "$T/generated-sources/r/online/belrilor/clever/R.java"
