#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, as an APK holds its
# libraries), compiles their resources and the app's with aapt2, and links them against Debian's
# framework-res.apk into target/resources.ap_ and the R classes (in $2).
set -euo pipefail
target="$1"; gen="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/aar-unpacked"; flat="$target/res-flat"
rm -rf "$work" "$flat" "$gen"; mkdir -p "$work" "$flat" "$gen" "$target/classes" "$target/test-libs"
links=(); packages=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$work/$name"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    pkg="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
        links+=(-R "$flat/$name.zip")
    fi
done
# the test libraries' classes (the test class path takes target/test-libs)
for aar in "$target"/aars-test/*.aar; do
    [ -f "$aar" ] || continue
    unzip -q -o -p "$aar" classes.jar > "$work/test.jar" && unzip -q -o "$work/test.jar" -d "$target/test-libs"
done
# R packages that the code imports besides the app's own and the libraries'
packages+=(com.lanmetro.base.ui com.lanmetro.base.wrapper com.lanmetro.camera2lib com.zendavel.media)
if [ -d "$base/src/main/res" ]; then
    aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
    links+=(-R "$flat/app.zip")
fi
extra="$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.zendavel.qphoto | paste -sd:)"
# the app's assets (licence texts, pages) go into the package as well
[ -d "$base/src/main/assets" ] && links+=(-A "$base/src/main/assets")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" -o "$target/resources.ap_" \
    --java "$gen" --auto-add-overlay --stable-ids "$base/scripts/stable-ids.txt" \
    "${links[@]}" --extra-packages "$extra"
