#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths and makes R.java and target/resources.ap_ with aapt.
# Maven's copy-dependencies has left the AARs under target/aars/<scope>/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-res

unpack() { # aar, destination of its classes
    local aar=$1 dest=$2 tmp
    tmp=$(mktemp -d)
    unzip -q -o "$aar" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$dest"
    for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"; done
    echo "$tmp"
}

packages=com.app.baseapp
res_args=()
for aar in $T/aars/compile/*.aar $T/aars/runtime/*.aar; do
    [ -f "$aar" ] || continue
    tmp=$(unpack "$aar" $T/classes)
    name=$(basename "$aar" .aar)
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        rm -rf "$T/aar-res/$name"
        cp -r "$tmp/res" "$T/aar-res/$name"
        # aapt 10 rejects three forms that newer AAR values files use.
        find "$T/aar-res/$name" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/(<attr [^>]*name="android:[^"]*")[^>]*format="[^"]*"/\1/g' \
            -e 's/(<attr [^>]*)format="[^"]*"([^>]*name="android:[^"]*")/\1\2/g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
            -e 's/android:lStar/android_lStar/g' {} +
        res_args+=(-S "$T/aar-res/$name")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
    rm -rf "$tmp"
done
for aar in $T/aars/test/*.aar; do
    [ -f "$aar" ] || continue
    rm -rf "$(unpack "$aar" $T/test-classes)"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" --extra-packages "$packages" \
    -J $T/generated-sources/r -F $T/resources.ap_
