#!/bin/bash
# Unpacks the AndroidX AARs that Maven copied to target/aar: their classes go to target/classes
# (the test-only ones to target/aar/test-classes), their res/ beside the app's to aapt, which
# makes R for the app and each AAR package and the resource package target/resources.ap_.
set -e
target=$1
framework=$2
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    classes="$target/classes"
    [[ "$aar" == "$target/aar/test/"* ]] && classes="$target/aar/test-classes"
    mkdir -p "$dir" "$classes"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$classes" == "$target/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt1 does not take <id name="x"/> in values files
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" "${res[@]}"
