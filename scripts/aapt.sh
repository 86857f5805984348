#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths, res for aapt) and runs aapt once:
# every R class and the resource package target/app.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-classes $T/aar-test-classes $T/generated-sources/r $T/aar-x

unpack() { # aar, classes folder
    local aar=$1 out=$T/aar-x/$(basename "$1" .aar)
    if [ ! -d "$out" ]; then
        mkdir -p "$out"
        unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*.jar' -d "$out" 2>/dev/null || true
        # Debian's aapt rejects <id name="x"/> in values files
        if [ -d "$out/res" ]; then
            find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        fi
    fi
    for j in "$out/classes.jar" "$out"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    done
    return 0
}

RES=() PKGS=()
for aar in $T/aar/*.aar; do
    unpack "$aar" $T/aar-classes
    out=$T/aar-x/$(basename "$aar" .aar)
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        RES+=(-S "$out/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    case "$pkg" in
        # the tree holds these R classes already
        androidx.cardview|androidx.coordinatorlayout|androidx.savedstate.ktx|"") ;;
        *) PKGS+=("$pkg") ;;
    esac
done
for aar in $T/aar-test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" $T/aar-test-classes
done

cp -r $T/aar-classes/. $T/classes/

EXTRA=$(IFS=:; echo "${PKGS[*]}"):com.vs.dialog:com.vs.io:com.vs.lock:com.vs.view:com.vs.zbilling
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/app.ap_
