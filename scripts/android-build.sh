#!/usr/bin/env bash
# What Android's build would do, for Maven (called from pom.xml):
#   classes    every AAR copied to target/aars: its classes.jar (and libs/*.jar) into target/classes
#   resources  aapt makes R and target/resources.ap_ (the resource package Robolectric loads) from
#              src/main/res, merged with the resources of the AARs named in $AAR_RESOURCES, whose
#              code reads its own R (each gets its R class too)
set -euo pipefail
cd "$(dirname "$0")/.."
case "$1" in
classes)
    mkdir -p target/classes
    for aar in target/aars/*.aar; do
        out=target/aars/$(basename "$aar" .aar)
        rm -rf "$out"
        unzip -qo "$aar" '*.jar' AndroidManifest.xml 'res/*' -d "$out" 2>/dev/null || true
        find "$out" -name '*.jar' -exec unzip -qo {} -d target/classes \;
    done
    ;;
resources)
    mkdir -p target/generated-sources/r
    args=()
    packages=()
    for name in ${AAR_RESOURCES:-}; do
        dir=$(ls -d target/aars/"$name"-[0-9]*/ | head -n 1)
        args+=(-S "${dir}res")
        packages+=("$(grep -o 'package="[^"]*"' "${dir}AndroidManifest.xml" | cut -d '"' -f 2)")
    done
    if [ ${#packages[@]} -gt 0 ]; then
        args+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
    fi
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
        -I "${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}" \
        -J target/generated-sources/r -F target/resources.ap_
    ;;
esac
